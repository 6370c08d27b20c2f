/*
 * Holds a major.minor.patch version with non-negative parts, ordered part by part, and reads it
 * from dotted strings, including from JSON through Moshi. parse logs a warning and returns null on
 * a malformed string instead of throwing, and the adapter is used only for reading.
 */
package com.lanritec.mobileclient.sdk.utils

import com.lanritec.mobileclient.sdk.log.Logger
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class Version(
    private val major: Int = 0,
    private val minor: Int = 0,
    private val patch: Int = 0
) : Comparable<Version> {

    /**
     * Zero is accepted; only negative parts throw.
     */
    init {
        if (major < 0) {
            throw IllegalArgumentException("Major version must be a positive number")
        }

        if (minor < 0) {
            throw IllegalArgumentException("Minor version must be a positive number")
        }

        if (patch < 0) {
            throw IllegalArgumentException("Patch version must be a positive number")
        }
    }

    /**
     * Compares major first, then minor, then patch; for example, 8.4.0 against 8.3.9 returns 1 at
     * the minor step without looking at patch.
     */
    override fun compareTo(other: Version): Int {
        return when {
            major > other.major -> 1
            major < other.major -> -1
            minor > other.minor -> 1
            minor < other.minor -> -1
            patch > other.patch -> 1
            patch < other.patch -> -1
            else -> 0
        }
    }

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other is Version -> {
                this.major == other.major && this.minor == other.minor && this.patch == other.patch
            }
            else -> false
        }
    }

    /**
     * Combines the same three fields that equals compares, so equal versions hash alike.
     */
    override fun hashCode(): Int {
        var result = major
        result = 31 * result + minor
        result = 31 * result + patch
        return result
    }

    override fun toString(): String {
        return "$major.$minor.$patch"
    }

    companion object {
        fun parse(version: String): Version? {
            val components = version.split(".")
            if (components.size != 3) {
                Logger.warning("Version", "Cannot parse version string: $version")
                return null
            }

            // A non-numeric part is caught below and returns null; a negative part gets past
            // parseInt and throws IllegalArgumentException from init to the caller.
            return try {
                Version(
                    Integer.parseInt(components[0]),
                    Integer.parseInt(components[1]),
                    Integer.parseInt(components[2])
                )
            } catch (e: NumberFormatException) {
                Logger.warning("Version", "Cannot parse version string: $version", e)
                null
            }
        }
    }

    class Adapter {
        @FromJson
        fun fromJson(version: String): Version? {
            return parse(version)
        }

        @ToJson
        fun toJson(version: Version): Any {
            throw NotImplementedError("Required by moshi:1.12.0 even when it's not used anywhere.")
        }
    }
}
