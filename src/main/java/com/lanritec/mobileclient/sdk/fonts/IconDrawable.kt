/*
 * Draws one icon glyph from an icon font as a Drawable. The glyph and its default rotation and
 * scale come from FontRegistry.icons at construction, and constructor arguments override them. A
 * size must be set through withSize, withSizeResource or withDefaultSize before use, because draw
 * sizes the text to the bounds. Tinting follows the standard Drawable tint calls: the tint list
 * and mode are turned into a PorterDuff filter for the current state, and state changes also halve
 * alpha when disabled.
 */
package com.lanritec.mobileclient.sdk.fonts

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.TextPaint

import androidx.annotation.ColorInt

import com.lanritec.mobileclient.sdk.utils.ViewUtils

/**
 * A class that draws [Icons] on Canvas.
 */
class IconDrawable internal constructor(
	private val context: Context,
	iconName: String?,
	typeface: Typeface? = null,
	private val rotation: Float? = null,
	private val scaleX: Float? = null,
	private val scaleY: Float? = null,
	private val color: Int = Color.BLACK,
) : Drawable() {

	companion object {
		/**
		 * Size in dp used by withDefaultSize.
		 */
		private var defaultSize = 24
	}

	private val matrix: Matrix = Matrix()
	private val glyph: Icons.GlyphTypeface = FontRegistry.icons.findGlyph(iconName)
	private val paint: TextPaint = TextPaint()

	private var tintList: ColorStateList? = null
	private var tintFilter: PorterDuffColorFilter? = null
	private var tintMode: PorterDuff.Mode = PorterDuff.Mode.SRC_IN
	/**
	 * Stays -1 until a size is set, so the intrinsic width and height report no intrinsic size.
	 */
	private var size: Int = -1
	/**
	 * Maximum alpha of the font.
	 */
	private var alpha: Int = 255

	init {
		// An explicit typeface wins over the glyph's own.
		paint.typeface = typeface ?: glyph.typeface
		paint.style = Paint.Style.FILL
		// Centre alignment makes the x passed to drawText the horizontal centre of the bounds.
		paint.textAlign = Paint.Align.CENTER
		paint.isUnderlineText = false
		paint.color = color
		paint.isAntiAlias = true
	}

	/**
	 * Applies the default size of the icon. Setting a size is mandatory, so use either this method
	 * or [withSize] or [withSizeResource]
	 * Default size is 24 DPI.
	 */
	fun withDefaultSize(): IconDrawable {
		return withSizeResource(defaultSize)
	}

	/**
	 * Specifies the size of the icon in density-independent pixels.
	 */
	fun withSizeResource(sizeDp: Int): IconDrawable {
		return withSize(ViewUtils.dpToPx(context.resources, sizeDp))
	}

	/**
	 * Specifies size of the icon. The size is charactersticaly squared.
	 * Setting a size is mandatory, so use either this method, [withDefaultSize] or [withSizeResource]
	 */
	fun withSize(sizePixels: Int): IconDrawable {
		size = sizePixels
		setBounds(0, 0, sizePixels, sizePixels)
		invalidateSelf()
		return this
	}

	override fun clearColorFilter() {
		paint.colorFilter = null
	}

	override fun draw(canvas: Canvas) {
		// The font size equals the bound height, so the glyph scales with the bounds set by
		// withSize.
		paint.textSize = bounds.height().toFloat()

		val drawBounds = Rect()
		// An empty code is replaced by a space so that the 0..1 range passed to getTextBounds
		// stays valid.
		val codePoint = glyph.glyph.code.ifEmpty { " " }
		val rotation = rotation ?: glyph.glyph.rotation.toFloat()
		val scaleX = scaleX ?: glyph.glyph.scaleX
		val scaleY = scaleY ?: glyph.glyph.scaleY

		matrix.reset()

		paint.getTextBounds(codePoint, 0, 1, drawBounds)
		// The tint filter is assigned on every draw and replaces whatever setColorFilter put on
		// the paint, including with null when no tint is set.
		paint.colorFilter = tintFilter

		// Rotation and scale pivot on the bounds centre, and restore keeps them from leaking into
		// later canvas drawing.
		canvas.save()
		canvas.rotate(rotation, bounds.exactCenterX(), bounds.exactCenterY())
		canvas.scale(scaleX, scaleY, bounds.exactCenterX(), bounds.exactCenterY())
		// Centres the glyph's measured box vertically. With bounds height 48 and glyph bounds top
		// -40 and bottom 2 (height 42), y = 3 + 42 - 2 = 43, so the glyph spans 3..45.
		val y: Float = ((bounds.height() - drawBounds.height()) / 2f) + drawBounds.height() - drawBounds.bottom
		canvas.drawText(codePoint, bounds.width() / 2f, y, paint)
		canvas.restore()
	}

	override fun getIntrinsicHeight() = size

	override fun getIntrinsicWidth() = size

	override fun getOpacity(): Int = PixelFormat.OPAQUE

	override fun isStateful(): Boolean = true

	/**
	 * Rebuilds the filter so it picks the tint colour for the new state.
	 */
	override fun onStateChange(stateSet: IntArray): Boolean {
		if (tintList != null) {
			tintFilter = createTintFilter(tintList, tintMode)
			invalidateSelf()
			return true
		}
		return false
	}

	override fun setAlpha(value: Int) {
		alpha = value
		paint.alpha = alpha
	}

	override fun setColorFilter(colorFilter: ColorFilter?) {
		paint.colorFilter = colorFilter
	}

	override fun setState(stateSet: IntArray): Boolean {
		val old = paint.alpha
		// Disabled state halves the stored alpha, e.g. 255 becomes 127.
		val new = if (ViewUtils.isEnabledState(stateSet)) alpha else alpha / 2
		paint.alpha = new
		// Reports a change when the alpha moved, even if the base class saw no state change.
		return super.setState(stateSet) || old != new
	}

	override fun setTint(@ColorInt tintColor: Int) {
		setTintList(ColorStateList.valueOf(tintColor))
	}

	override fun setTintList(tint: ColorStateList?) {
		tintList = tint
		tintFilter = createTintFilter(tintList, tintMode)
		invalidateSelf()
	}

	override fun setTintMode(tintMode: PorterDuff.Mode?) {
		// A null mode falls back to SRC_IN rather than clearing the tint.
		this.tintMode = tintMode ?: PorterDuff.Mode.SRC_IN
		tintFilter = createTintFilter(tintList, this.tintMode)
		invalidateSelf()
	}

	private fun createTintFilter(tint: ColorStateList?, tintMode: PorterDuff.Mode?): PorterDuffColorFilter? {
		if (tint == null || tintMode == null) {
			return null
		}
		// Reads the drawable's current state, so a state with no matching colour gives a
		// transparent tint.
		val color = tint.getColorForState(state, Color.TRANSPARENT)
		return PorterDuffColorFilter(color, tintMode)
	}
}
