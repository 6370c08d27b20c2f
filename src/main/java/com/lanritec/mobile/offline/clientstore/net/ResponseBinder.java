/*
 * Injects an OkHttpClient into a LogOffHandler by assigning its okHttpClient field directly.
 */
package com.lanritec.mobile.offline.clientstore.net;

import okhttp3.OkHttpClient;

public final class ResponseBinder {

    public static void setResponse(LogOffHandler handler, OkHttpClient response) {
        handler.okHttpClient = response;
    }
}
