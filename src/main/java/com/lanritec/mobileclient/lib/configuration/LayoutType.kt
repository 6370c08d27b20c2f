package com.lanritec.mobileclient.lib.configuration

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

enum class LayoutType {
    Legacy, TabBar;

    /**
     * Maps JSON ids with a lowercase first letter (e.g. "tabBar") to the enum constants and back.
     */
    class Adapter {
        /**
         * capitalize() turns "tabBar" into "TabBar"; an id that matches no constant makes
         * enumValueOf throw IllegalArgumentException.
         */
        @FromJson
        fun fromJson(id: String): LayoutType = enumValueOf(id.capitalize())

        /**
         * decapitalize() writes "TabBar" as "tabBar", so output reads back through fromJson.
         */
        @ToJson
        fun toJson(type: LayoutType): String = type.name.decapitalize()
    }
}
