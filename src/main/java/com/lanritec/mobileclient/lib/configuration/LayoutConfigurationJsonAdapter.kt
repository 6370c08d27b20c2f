/*
 * Converts LayoutConfiguration to and from a JSON object with the keys actionSheets, fab, header,
 * type and tabBar, handing each value to the Moshi adapter for its type. fromJson walks the object
 * once, storing each recognised value and clearing that key's bit in mask0. When all five keys
 * were seen it calls the constructor directly; otherwise it uses a reflectively found constructor
 * that fills the missing ones from their declared defaults. toJson always writes all five keys in
 * that fixed order.
 */
package com.lanritec.mobileclient.lib.configuration

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

/**
 * Generated JSON Adapter for [LayoutConfiguration] class.
 */
class LayoutConfigurationJsonAdapter(moshi: Moshi): JsonAdapter<LayoutConfiguration>() {

    /**
     * The key order sets the indexes selectName returns, actionSheets 0 through tabBar 4, and so
     * which mask bit each branch clears. Reordering these names without changing the branches
     * would assign values to the wrong fields.
     */
    private val options = JsonReader.Options.of("actionSheets", "fab", "header", "type", "tabBar")

    private val actionSheetsConfigurationAdapter: JsonAdapter<ActionSheetsConfiguration> = moshi.adapter(ActionSheetsConfiguration::class.java, emptySet(), "actionSheets")

    private val fabConfigurationAdapter: JsonAdapter<FabConfiguration> = moshi.adapter(FabConfiguration::class.java, emptySet(), "fab")

    private val headerConfigurationAdapter: JsonAdapter<HeaderConfiguration> = moshi.adapter(HeaderConfiguration::class.java, emptySet(), "header")

    private val layoutTypeAdapter: JsonAdapter<LayoutType> = moshi.adapter(LayoutType::class.java, emptySet(), "type")

    private val tabBarConfigurationAdapter: JsonAdapter<TabBarConfiguration> = moshi.adapter(TabBarConfiguration::class.java, emptySet(), "tabBar")

    @Volatile
    private var constructorRef: Constructor<LayoutConfiguration>? = null

    override fun fromJson(reader: JsonReader): LayoutConfiguration {
        var actionSheets: ActionSheetsConfiguration? = null
        var fab: FabConfiguration? = null
        var header: HeaderConfiguration? = null
        var type: LayoutType? = null
        var tabBar: TabBarConfiguration? = null

        // Bit i stays set until the key at index i is read: actionSheets 0x1, fab 0x2, header 0x4,
        // type 0x8, tabBar 0x10. Clearing all five leaves 0xffffffe0.
        var mask0 = -1
        reader.beginObject()
        loop@ while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null for any key throws instead of falling back to the default. Only
                    // an absent key gets the default.
                    actionSheets = actionSheetsConfigurationAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("actionSheets", "actionSheets", reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    fab = fabConfigurationAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("fab", "fab", reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    header = headerConfigurationAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("header", "header", reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    type = layoutTypeAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("type", "type", reader)

                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    tabBar = tabBarConfigurationAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("tabBar", "tabBar", reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
            }
        }
        reader.endObject()

        // Example: a body holding only fab and type clears 0x2 and 0x8, leaving 0xfffffff5. The
        // reflective path then runs, and actionSheets, header and tabBar come from their defaults.
        if (mask0 == 0xffffffe0.toInt()) {
            // These casts hold because reaching this branch means every variable was assigned a
            // non-null value.
            return LayoutConfiguration(actionSheets as ActionSheetsConfiguration, fab as FabConfiguration, header as HeaderConfiguration, type as LayoutType, tabBar as TabBarConfiguration)
        } else {
            val localConstructor: Constructor<LayoutConfiguration> = this.constructorRef ?: run{
                // Resolves the constructor taking the five values, an Int mask and the marker.
                // Each set bit in the mask makes it use that parameter's default and ignore the
                // null passed for it.
                this.constructorRef = LayoutConfiguration::class.java.getDeclaredConstructor(ActionSheetsConfiguration::class.java, FabConfiguration::class.java, HeaderConfiguration::class.java, LayoutType::class.java, TabBarConfiguration::class.java, kotlin.Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                this.constructorRef!!
            }
            // Passes the nulls still held by unread fields, which the mask marks as defaulted, and
            // null for the marker argument.
            return localConstructor.newInstance(actionSheets, fab, header, type, tabBar, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, configuration: LayoutConfiguration?): Unit {
        // Null input is rejected, so callers that must write a nullable value need the nullSafe()
        // wrapper named in the message.
        if (configuration == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("actionSheets")
        actionSheetsConfigurationAdapter.toJson(writer, configuration.actionSheets)
        writer.name("fab")
        fabConfigurationAdapter.toJson(writer, configuration.fab)
        writer.name("header")
        headerConfigurationAdapter.toJson(writer, configuration.header)
        writer.name("type")
        layoutTypeAdapter.toJson(writer, configuration.type)
        writer.name("tabBar")
        tabBarConfigurationAdapter.toJson(writer, configuration.tabBar)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(" + "LayoutConfiguration" + ")"
    }
}
