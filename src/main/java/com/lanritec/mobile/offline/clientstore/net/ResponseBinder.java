package com.lanritec.mobile.offline.clientstore.net;

import g.a0;

/**
 * Static setter that assigns the given client to the handler's okHttpClient field.
 */
public final class ResponseBinder {

    public static void setResponse(LogOffHandler handler, a0 response) {
        handler.okHttpClient = response;
    }
}
