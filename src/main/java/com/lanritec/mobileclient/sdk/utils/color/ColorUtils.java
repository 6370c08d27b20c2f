package com.lanritec.mobileclient.sdk.utils.color;

import android.graphics.Color;

import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

public final class ColorUtils {

    /**
     * Perceived brightness of the color in the range 0..1,
     * using the weights 299, 587 and 114 for red, green and blue.
     */
    public static final float luminance(int color) {
        return (Color.red(color) / 255f * 299
                + Color.green(color) / 255f * 587
                + Color.blue(color) / 255f * 114) / 1000;
    }

    /**
     * Exactly 0.5 counts as dark, because the comparison is strict.
     */
    public static final boolean isLight(int color) {
        return luminance(color) > 0.5;
    }

    /**
     * Multiplies each rgb channel by the given factor, keeping the alpha.
     * @param color in argb format
     * @param shadePercent - factor applied to every rgb channel; channels are capped at 255
     * @return argb value of the shaded color
     */
    public static final int shade(int color, float shadePercent) {
        // Alpha is kept so that shading never changes the opacity.
        int alpha = Color.alpha(color);

        int red = MathKt.roundToInt(Color.red(color) * shadePercent);
        int green = MathKt.roundToInt(Color.green(color) * shadePercent);
        int blue = MathKt.roundToInt(Color.blue(color) * shadePercent);

        return Color.argb(alpha, RangesKt.coerceAtMost(red, 255), RangesKt.coerceAtMost(green, 255), RangesKt.coerceAtMost(blue, 255));
    }
}
