package com.lanritec.mobileclient.sdk.utils.color;

import android.graphics.Color;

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

        int red = f.d0.a.a(Color.red(color) * shadePercent);
        int green = f.d0.a.a(Color.green(color) * shadePercent);
        int blue = f.d0.a.a(Color.blue(color) * shadePercent);

        return Color.argb(alpha, f.g0.d_2.d(red, 255), f.g0.d_2.d(green, 255), f.g0.d_2.d(blue, 255));
    }
}
