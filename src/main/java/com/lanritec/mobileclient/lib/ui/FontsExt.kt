/*
 * Loads custom fonts and the icon-font mapping from app assets into a FontRegistry, through
 * registerFromAssets. Fonts come from a JSON list of configurations. Each entry gives a typeface
 * read from assets/fonts/<filename>, registered under its family name. Icons are read from a
 * second JSON file only when the registry has no mapping yet. Failures are logged rather than
 * thrown, so startup continues without the fonts or icons.
 */
package com.lanritec.mobileclient.lib.ui

import android.graphics.Typeface
import com.lanritec.mobileclient.lib.configuration.FontConfiguration
import com.lanritec.mobileclient.sdk.fonts.FontRegistry
import com.lanritec.mobileclient.sdk.fonts.IconFontsMapping
import com.lanritec.mobileclient.sdk.log.Logger
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import okio.buffer
import okio.source
import splitties.init.appCtx
import java.io.FileNotFoundException

private const val TAG: String = "FontsExt"

private fun FontRegistry.registerFonts(fileName: String) {
    try {
        val source = appCtx.assets.open(fileName).source().buffer()
        val moshi = Moshi.Builder().build()
        val type = Types.newParameterizedType(List::class.java, FontConfiguration::class.java)
        val adapter = moshi.adapter<List<FontConfiguration>>(type)
        // A JSON null returns quietly without registering anything.
        val fontConfigurations = adapter.fromJson(source) ?: return
        // The try encloses the whole loop, so an exception on one font stops the rest, while fonts
        // registered before it stay registered.
        fontConfigurations.forEach { configuration ->
            val typeface = Typeface.createFromAsset(
                appCtx.assets,
                "fonts/${configuration.filename}"
            )
            registerTypeface(
                configuration.familyName,
                typeface
            )
        }
    } catch (error: FileNotFoundException) {
        // A missing file is only a warning; any other exception falls through to the error log
        // below.
        Logger.warning(TAG, "Fonts will not be registered as fonts-definition.json has not been found")
    } catch (error: Exception) {
        Logger.error(
            TAG,
            "Failed to register fonts",
            error
        )
    }
}


fun FontRegistry.registerFromAssets(fontsFileName: String = "fonts-definition.json",
                              iconsFileName: String = "icons-mapping.json"
) {
    registerFonts(fontsFileName)
    registerIcons(iconsFileName)
}

private fun FontRegistry.registerIcons(fileName: String) {
    // Keeps an existing mapping, so the mapping is set at most once by this function.
    if (icons.hasMapping()) {
        Logger.debug(
            TAG,
            "Icons already initialized, skipping reading icons mapping"
        )
        return
    }
    try {
        val source = appCtx.assets.open(fileName).source().buffer()
        val moshi = Moshi.Builder().build()
        val adapter = moshi.adapter(IconFontsMapping::class.java)
        // A null parse result leaves the icons without a mapping.
        adapter.fromJson(source)?.let {
            icons.setMapping(it)
        }
    } catch (error: Exception) {
        Logger.error(
            TAG,
            "Failed to register icons",
            error
        )
    }
}
