/*
 * Holds four consecutive integer identifier constants; as static final literals, they are inlined
 * wherever used.
 */
package com.lanritec.mobileclient.sdk;

public final class DrawableResIds {

    public static final int DRAWABLE_1 = 2131230848;

    public static final int DRAWABLE_2 = 2131230849;

    public static final int DRAWABLE_3 = 2131230850;

    public static final int DRAWABLE_4 = 2131230851;
}
