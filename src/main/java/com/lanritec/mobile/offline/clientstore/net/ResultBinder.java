/*
 * Injects an OkHttpClient into a SyncRequester by assigning its okHttpClient field directly.
 */
package com.lanritec.mobile.offline.clientstore.net;

import okhttp3.OkHttpClient;

public final class ResultBinder {

    public static void setResponse(SyncRequester requester, OkHttpClient response) {
        requester.okHttpClient = response;
    }
}
