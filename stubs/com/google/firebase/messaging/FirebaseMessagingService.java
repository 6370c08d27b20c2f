/*
 * Stand-in for Firebase Cloud Messaging (firebase-messaging), class
 * com.google.firebase.messaging.FirebaseMessagingService.
 *
 * Why: Firebase's push service cannot run under Robolectric and is not rebuilt. As on a device,
 * the app's subclass is found through its manifest entry (intent filter
 * com.google.firebase.MESSAGING_EVENT) and handed the push service's intents: a new token
 * (FirebaseMessaging, once per install) goes to onNewToken, a push (PushServiceStandIn.deliver) to
 * onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

/**
 * Both callbacks are abstract here, so a subclass must override both; in FCM they have empty
 * default bodies.
 */
public abstract class FirebaseMessagingService extends Service {

    static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_TOKEN = "token";

    private static final String TAG = "FirebaseMessaging";

    /** Called for every push that reaches the app. */
    public abstract void onMessageReceived(RemoteMessage message);

    /** Called when a token is generated for this installation. */
    public abstract void onNewToken(String token);

    /** The push service only starts this service with intents; it never binds to it. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    final void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (ACTION_NEW_TOKEN.equals(action)) {
            onNewToken(intent.getStringExtra(EXTRA_TOKEN));
        } else if (ACTION_RECEIVE.equals(action)) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        } else {
            Log.d(TAG, "Unknown intent action: " + action);
        }
    }

    /**
     * Runs the app's messaging service for one intent on the calling thread: the service declared
     * in the manifest is created on the application context, handed the intent, and destroyed.
     * Returns false when the app declares no messaging service (the intent is then dropped).
     */
    static boolean dispatch(Context context, Intent intent) {
        Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        Intent query = new Intent(ACTION_MESSAGING_EVENT).setPackage(appContext.getPackageName());
        List<ResolveInfo> services = appContext.getPackageManager().queryIntentServices(query, 0);
        if (services == null || services.isEmpty()) {
            Log.w(TAG, "No service declared for " + ACTION_MESSAGING_EVENT + "; dropping "
                    + intent.getAction());
            return false;
        }
        String className = services.get(0).serviceInfo.name;
        FirebaseMessagingService service;
        try {
            service = (FirebaseMessagingService) Class
                    .forName(className, true, appContext.getClassLoader())
                    .getDeclaredConstructor()
                    .newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create messaging service " + className, e);
        }
        // Here a new service is created and destroyed around each intent. On a device the system
        // creates the service, which may outlive one intent.
        service.attachBaseContext(appContext);
        service.onCreate();
        try {
            service.handleIntent(intent);
        } finally {
            service.onDestroy();
        }
        return true;
    }
}
