/*
 * Part of the Firebase Cloud Messaging stand-in (see FirebaseMessagingService): the push service's
 * side, which is not rebuilt. A test or the start calls deliver(...) to make a push arrive at the
 * app's messaging service as FCM would deliver it.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;

public final class PushServiceStandIn {

    /**
     * Delivers the message to the app's messaging service (its onMessageReceived), on the calling
     * thread. Returns false when the app declares no messaging service.
     */
    public static boolean deliver(Context context, RemoteMessage message) {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_RECEIVE)
                .setPackage(context.getPackageName())
                .putExtras(message.toBundle());
        return FirebaseMessagingService.dispatch(context, intent);
    }
}
