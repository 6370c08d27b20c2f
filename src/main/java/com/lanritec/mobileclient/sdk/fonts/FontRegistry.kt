/*
 * Resolves a font-family string to an Android Typeface, first from the in-memory cache that
 * registerTypeface fills and otherwise from a font resource whose name is derived from the family
 * string.
 */
package com.lanritec.mobileclient.sdk.fonts

import android.annotation.SuppressLint
import android.content.res.Resources
import android.graphics.Typeface

import androidx.core.content.res.ResourcesCompat

import com.lanritec.mobileclient.sdk.log.Logger

import splitties.init.appCtx

import java.util.Locale

object FontRegistry {
	/**
	 * Only registerTypeface writes here; typefaces loaded from resources are returned but never
	 * stored.
	 */
	private val typefaceCache: MutableMap<String, Typeface> = LinkedHashMap()

	internal val icons: Icons = Icons(this)

	@SuppressLint("DiscouragedApi")
	internal fun loadTypeface(fontFamily: String?): Typeface? {
		var font = typefaceCache[fontFamily]

		if (font == null) {
			font = null
			// Uses only the first comma-separated family, lowercases it, drops spaces and
			// apostrophes, then maps other invalid characters to underscores, e.g. "Roboto-Bold,
			// sans-serif" becomes "roboto_bold".
			val name = fontFamily
				?.split(",")
				?.get(0)
				?.lowercase(Locale.ROOT)
				?.replace("[ \']".toRegex(), "")
				?.replace("[^a-z0-9_]".toRegex(), "_")
			try {
				// getIdentifier returns 0 for an unknown name, and getFont then throws
				// NotFoundException, which is caught so the method returns null.
				val resId: Int = appCtx.resources.getIdentifier(name, "font", appCtx.packageName)
				font = ResourcesCompat.getFont(appCtx, resId)
			} catch (ex: Resources.NotFoundException) {
				Logger.warning("Fonts", "Font with resource name $name not found")
			}
		}
		return font
	}

	fun registerTypeface(familyName: String, font: Typeface) {
		typefaceCache[familyName] = font
	}
}
