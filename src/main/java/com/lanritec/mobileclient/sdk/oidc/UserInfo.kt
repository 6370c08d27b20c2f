/*
 * Wraps a user-info JSON object and reads its claims by key, giving each back as the type the
 * caller asks for. Key names the claims; its companion lists the OpenID Connect standard claims
 * plus several further ones. Keys compare by name alone.
 */
package com.lanritec.mobileclient.sdk.oidc

import org.json.JSONObject

class UserInfo(private val userInfoJson: JSONObject = JSONObject()) {
    fun <T> getClaim(key: UserInfo.Key): T? {
        // A missing key gives null from opt. The as? cast to a generic T is unchecked, so a value
        // of another type is not caught here but fails where the caller uses it.
        return userInfoJson.opt(key.name) as? T
    }

    /**
     * Represents a claim key
     */
    class Key(val name: String) {
        companion object {
            /**
             * The names from SUBJECT through PHONE_NUMBER_VERIFIED are OpenID Connect standard
             * claims.
             */
            val SUBJECT = Key("sub")
            val NAME = Key("name")
            val FAMILY_NAME = Key("family_name")
            val GIVEN_NAME = Key("given_name")
            val MIDDLE_NAME = Key("middle_name")

            val NICKNAME = Key("nickname")
            val PREFERRED_USERNAME = Key("preferred_username")
            val PROFILE = Key("profile")
            val PICTURE = Key("picture")
            val WEBSITE = Key("website")
            val GENDER = Key("gender")
            val BIRTHDATE = Key("birthdate")
            val ZONEINFO = Key("zoneinfo")
            val LOCALE = Key("locale")
            val UPDATED_AT = Key("updated_at")
            val ADDRESS = Key("address")
            val EMAIL = Key("email")
            val EMAIL_VERIFIED = Key("email_verified")
            val PHONE_NUMBER = Key("phone_number")
            val PHONE_NUMBER_VERIFIED = Key("phone_number_verified")
            /**
             * These claim names lie outside the standard set and are looked up as-is in the JSON.
             */
            val ORGANIZATION = Key("organization")
            val DIVISION = Key("division")
            val UNIT = Key("unit")
            val WORK_GROUP = Key("work_group")
            val REPORTS_TO = Key("reports_to")
            val SKILL_NAME = Key("skill_name")
            val OPERATOR_AVAILABLE = Key("operator_available")
            val OPERATOR_UNAVAILABLE_FROM = Key("operator_unavailable_from")
            val OPERATOR_UNAVAILABLE_TO = Key("operator_unavailable_to")
        }

        /**
         * Because equality uses only the name, Key("email") built elsewhere equals EMAIL.
         */
        override fun equals(other: Any?): Boolean {
            return when {
                other === this -> true
                other is Key && this.name == other.name -> true
                else -> false
            }
        }

        /**
         * This hashes the same name that equals compares, so equal keys always share a hash in
         * hash-based collections.
         */
        override fun hashCode() = name.hashCode()

        override fun toString(): String =
            "Key(name=$name)"
    }
}
