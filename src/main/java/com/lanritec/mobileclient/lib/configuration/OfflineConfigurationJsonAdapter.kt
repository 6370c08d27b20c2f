/*
 * Converts OfflineConfiguration to and from a JSON object with the keys clientStore,
 * missingResourceAlert and enabled. fromJson clears one bit of mask0 for each key it reads. It
 * builds the result directly when all three keys were present, or otherwise through a cached
 * reflective constructor that supplies defaults for the rest. toJson always writes all three keys.
 */
package com.lanritec.mobileclient.lib.configuration

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

/**
 * Generated JSON Adapter for [OfflineConfiguration] class.
 */
class OfflineConfigurationJsonAdapter(moshi: Moshi): JsonAdapter<OfflineConfiguration>() {

    private val options = JsonReader.Options.of("clientStore", "missingResourceAlert", "enabled")

    private val clientStoreConfigurationAdapter: JsonAdapter<ClientStoreConfiguration> = moshi.adapter(ClientStoreConfiguration::class.java, emptySet(), "clientStore")

    /**
     * This single boolean adapter serves both missingResourceAlert and enabled.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "missingResourceAlert")

    @Volatile
    private var constructorRef: Constructor<OfflineConfiguration>? = null

    override fun fromJson(reader: JsonReader): OfflineConfiguration {
        var clientStore: ClientStoreConfiguration? = null
        // These false values are only placeholders. When a key is missing, the mask makes the
        // constructor use the declared default, which for missingResourceAlert is true, not false.
        var missingResourceAlert = false
        var enabled = false

        // Bits: clientStore 0x1, missingResourceAlert 0x2, enabled 0x4. Reading all three leaves
        // 0xfffffff8.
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
                    clientStore = clientStoreConfigurationAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("clientStore", "clientStore", reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    // A JSON null throws here rather than yielding the default true.
                    missingResourceAlert = booleanAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("missingResourceAlert", "missingResourceAlert", reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    enabled = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("enabled", "enabled", reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
            }
        }
        reader.endObject()

        // Example: {"enabled":true} leaves 0xfffffffb, so the reflective path yields a default
        // ClientStoreConfiguration, missingResourceAlert true and enabled true.
        if (mask0 == 0xfffffff8.toInt()) {
            return OfflineConfiguration(clientStore as ClientStoreConfiguration, missingResourceAlert, enabled)
        } else {
            val localConstructor: Constructor<OfflineConfiguration> = this.constructorRef ?: run{
                // The two boolean parameters are primitive types, matching the non-null Boolean
                // properties. The result is cached so later reads skip the lookup.
                this.constructorRef = OfflineConfiguration::class.java.getDeclaredConstructor(ClientStoreConfiguration::class.java, kotlin.Boolean::class.javaPrimitiveType, kotlin.Boolean::class.javaPrimitiveType, kotlin.Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                this.constructorRef!!
            }
            // The mask, not the placeholder values, decides which arguments are replaced by their
            // defaults.
            return localConstructor.newInstance(clientStore, missingResourceAlert, enabled, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, configuration: OfflineConfiguration?): Unit {
        // Null input is rejected, as in the other adapters.
        if (configuration == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("clientStore")
        clientStoreConfigurationAdapter.toJson(writer, configuration.clientStore)
        writer.name("missingResourceAlert")
        booleanAdapter.toJson(writer, configuration.missingResourceAlert)
        writer.name("enabled")
        booleanAdapter.toJson(writer, configuration.enabled)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(" + "OfflineConfiguration" + ")"
    }
}
