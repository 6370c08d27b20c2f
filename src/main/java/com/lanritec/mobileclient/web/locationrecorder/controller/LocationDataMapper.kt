/*
 * Turns a recorder and a list of stored locations into one offline-store Action that carries the
 * recorder id, a fixed action name and a JSON payload. The payload is an ActionData object
 * serialized through a Moshi instance held in the companion. In that instance, LocationJsonAdapter
 * writes each Location as a positional array of eight values, and ActionData's column labels name
 * those positions. Nothing checks that the write order in LocationJsonAdapter matches the default
 * labels in ActionData, so both must be changed together.
 */
package com.lanritec.mobileclient.web.locationrecorder.controller

import com.lanritec.mobile.offline.clientstore.model.Action
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.web.locationrecorder.storage.entities.Location
import com.lanritec.mobileclient.web.locationrecorder.storage.entities.Recorder
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson

internal class LocationDataMapper {

    companion object {
        /**
         * Assigned in the init block instead of inline, and shared by every ActionData
         * serialization.
         */
        private val adapter: JsonAdapter<ActionData>
        private val moshi: Moshi = Moshi.Builder()
            .add(LocationJsonAdapter())
            .build()

        /**
         * Companion initializers run in textual order, so this block sees moshi already built.
         * Moving it above the moshi declaration would read moshi while it is still null.
         */
        init {
            adapter = moshi.adapter(ActionData::class.java)
        }
    }

    /**
     * For example, a recorder with attributes "x" and two locations gives params {recorder_id,
     * action=locationsBatchSent} and a data value of the form [{"attributes":"x","columns":[eight
     * labels],"locations":[[eight numbers],[eight numbers]]}].
     */
    fun buildBatchAction(recorder: Recorder, locations: List<Location>): Action {

        val actionParams = BatchActionParams(recorder.identifier).asMap()
        // The value under "data" is a JSON string, not a nested map, so the consumer of the Action
        // receives already serialized text.
        val actionData = mapOf("data" to ActionData(
            recorder.attributes,
            locations = locations
        ).toJsonArray())

        Logger.debug("LocationDataMapper", "Created locations batch action for recorder '${recorder.identifier}'")

        // Every batch gets the same three flags, whatever the recorder or the number of locations.
        return Action(actionParams,
            actionData,
                isLax = true,
                isNegligible = false,
                isSilent = true
            )
    }

    /**
     * Callers here rely on the default action name. Both values are private and reach the outside
     * only through asMap.
     */
    class BatchActionParams(private val recorderId: String, private val action:String = "locationsBatchSent") {

        fun asMap(): Map<String, String>{
            return mapOf(
                "recorder_id" to recorderId,
                "action" to action
            )
        }
    }

    /**
     * It maps each location to JSON list of values i.e. [timestamp,lat,lng,altitude,accuracy,
     * altitudeAccuracy,bearing,speed]
     */
    class LocationJsonAdapter {

        /**
         * Reads exactly eight numbers. An array with fewer fails inside a next call, and one with
         * more fails at endArray.
         */
        @FromJson
        fun fromJson(reader: JsonReader): Location {
            reader.beginArray()
            // The timestamp is read as a long. The four Float fields pass through Double, and
            // toFloat turns any value outside Float range into infinity.
            return Location(
                timestamp = reader.nextLong(),
                latitude = reader.nextDouble(),
                longitude = reader.nextDouble(),
                altitude = reader.nextDouble(),
                accuracy = reader.nextDouble().toFloat(),
                altitudeAccuracy = reader.nextDouble().toFloat(),
                bearing = reader.nextDouble().toFloat(),
                speed = reader.nextDouble().toFloat()
            ).also {
                reader.endArray()
            }
        }

        @ToJson
        fun toJson(writer: JsonWriter, location: Location) {
            with(writer) {
                beginArray()
                // The write order must match the ActionData column labels. The bearing value sits
                // under the label "heading".
                value(location.timestamp)
                value(location.latitude)
                value(location.longitude)
                value(location.altitude)
                value(location.accuracy)
                value(location.altitudeAccuracy)
                value(location.bearing)
                value(location.speed)
                endArray()
            }
        }
    }

    /**
     * Represents action data entity.
     * @param attributes Additional attributes as String
     * @param columns List of labels for columns of data sent with [locations]
     * @param locations List of location data
     */
    @JsonClass(generateAdapter = true)
    internal data class ActionData(val attributes: String? = null,
                                   val columns: List<String> = listOf(
                                "timestamp",
                                "latitude",
                                "longitude",
                                "altitude",
                                "accuracy",
                                "altitudeAccuracy",
                                "heading",
                                "speed"
                            ),
                                                val locations: List<Location>) {

        /**
         * Serializes the attributes and locations with the default [columns] and wraps the
         * resulting JSON object in a JSON array.
         */
        fun toJsonArray() = "[${adapter.toJson(ActionData(attributes, locations = locations))}]"

        companion object
    }
}
