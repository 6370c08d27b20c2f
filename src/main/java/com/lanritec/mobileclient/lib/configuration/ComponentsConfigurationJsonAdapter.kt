/*
 * Converts ComponentsConfiguration to and from a JSON object with the single key webView. Reading
 * passes the nested value to the adapter Moshi supplies and records in a bit mask whether the key
 * appeared. That mask decides between the plain constructor and a reflected constructor that fills
 * in defaults. Writing always emits the key.
 */
package com.lanritec.mobileclient.lib.configuration

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ComponentsConfigurationJsonAdapter(moshi: Moshi) : JsonAdapter<ComponentsConfiguration>() {
    private val options: JsonReader.Options = JsonReader.Options.of("webView")

    private val webViewConfigurationAdapter: JsonAdapter<WebViewConfiguration> =
        moshi.adapter(WebViewConfiguration::class.java, emptySet(), "webView")

    // Cached synthetic constructor used when default arguments are needed
    @Volatile
    private var constructorRef: Constructor<ComponentsConfiguration>? = null

    override fun fromJson(reader: JsonReader): ComponentsConfiguration {
        reader.beginObject()
        // Bit 0 stays set while webView has to take its default value
        var mask0 = -1
        var webView: WebViewConfiguration? = null
        while (reader.hasNext()) {
            // selectName gives -1 for any other key, and that key and its value are skipped; a
            // repeated webView key is read again and the last value wins.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    // An explicit JSON null throws here instead of falling back to the default.
                    webView = webViewConfigurationAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("webView", "webView", reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
            }
        }
        reader.endObject()
        // Bit 0 is cleared only after webView was read, so the mask equals this exact value only
        // then, and the cast below cannot meet null.
        if (mask0 == 0xfffffffe.toInt()) {
            return ComponentsConfiguration(
                webView = webView as WebViewConfiguration
            )
        } else {
            // Looked up once and then reused; concurrent first calls may each look it up, and any
            // of the results works.
            val localConstructor: Constructor<ComponentsConfiguration> = this.constructorRef
                ?: ComponentsConfiguration::class.java.getDeclaredConstructor(
                    WebViewConfiguration::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { this.constructorRef = it }
            // The mask tells the constructor which parameters take defaults: for {} mask0 stays
            // -1, webView is null, and the instance gets WebViewConfiguration().
            return localConstructor.newInstance(webView, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, componentsConfiguration: ComponentsConfiguration?) {
        // Null values are refused; callers that need nulls wrap the adapter with nullSafe().
        if (componentsConfiguration == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("webView")
        webViewConfigurationAdapter.toJson(writer, componentsConfiguration.webView)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(ComponentsConfiguration)"
    }
}
