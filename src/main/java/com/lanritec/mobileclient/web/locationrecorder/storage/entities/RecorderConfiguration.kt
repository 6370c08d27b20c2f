package com.lanritec.mobileclient.web.locationrecorder.storage.entities

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.JsonClass

/**
 * Data class used to model the recorder configuration.
 *
 * @param highAccuracy Flag if the location recorder should turn on high accuracy.
 * @param distanceFilter The minimal distance of the device that a location update will be displaced before recording.
 * @param timeFilter The minimal time that a location update will wait before recording.
 * @param workingPeriod The maximum time that the recorder will run. Default set to 0.
 */
@JsonClass(generateAdapter = true)
internal data class RecorderConfiguration(
    val highAccuracy: Boolean = true,
    val distanceFilter: Float = 5f,
    val timeFilter: Int = 10,
    val workingPeriod: Int = 0
) : Parcelable {

    companion object CREATOR : Parcelable.Creator<RecorderConfiguration> {
        override fun createFromParcel(parcel: Parcel): RecorderConfiguration {
            // The read order must match writeToParcel exactly, because Parcel fields have no
            // names.
            return RecorderConfiguration(
                parcel.readInt() != 0,
                parcel.readFloat(),
                parcel.readInt(),
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<RecorderConfiguration?> {
            return arrayOfNulls(size)
        }

        // Checks number values provided through a map to not be negative
        private fun Any?.toNonNegativeNumber(): Number {
            // A value that is not a Number throws ClassCastException, and a null one throws
            // NullPointerException. Only a negative number reaches the require message.
            return requireNotNull((this as Number).takeIf { number -> number.toFloat() >= 0 }) {
                "Argument '$this' should be >= 0"
            }
        }

        /**
         * Helper method used to create an instance of RecorderConfiguration from a Map object.
         *
         * @param map Map that should contain all the required information to create a configuration.
         *
         * @return RecorderConfiguration instance
         */
        fun fromMap(map: Map<String, Any?>): RecorderConfiguration {
            // Every key is required here, unlike the JSON defaults; a missing highAccuracy fails
            // the Boolean cast. A fractional timeFilter of 2.7 is truncated to 2.
            return RecorderConfiguration(
                map["highAccuracy"] as Boolean,
                map["distanceFilter"].toNonNegativeNumber().toFloat(),
                map["timeFilter"].toNonNegativeNumber().toInt(),
                map["workingPeriod"].toNonNegativeNumber().toInt()
            )
        }
    }

    /**
     * Helper method used to get the configuration in a map format.
     *
     * @return Map with all configuration datapoints.
     */
    fun toMap() = mapOf(
        "highAccuracy" to highAccuracy,
        "distanceFilter" to distanceFilter,
        "timeFilter" to timeFilter,
        "workingPeriod" to workingPeriod
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Booleans are written as 1 or 0, and createFromParcel treats any nonzero value as true.
        parcel.writeInt(if (highAccuracy) 1 else 0)
        parcel.writeFloat(distanceFilter)
        parcel.writeInt(timeFilter)
        parcel.writeInt(workingPeriod)
    }
}
