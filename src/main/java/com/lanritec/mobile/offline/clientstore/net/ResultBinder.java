package com.lanritec.mobile.offline.clientstore.net;

import g.a0;

/**
 * Static setter that assigns the given client to the requester's okHttpClient field.
 */
public final class ResultBinder {

    public static void setResponse(SyncRequester requester, a0 response) {
        requester.okHttpClient = response;
    }
}
