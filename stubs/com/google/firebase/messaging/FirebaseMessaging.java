/*
 * Stand-in for Firebase Cloud Messaging (firebase-messaging), class
 * com.google.firebase.messaging.FirebaseMessaging.
 *
 * Why: Firebase's push service cannot run under Robolectric and is not rebuilt. This keeps what
 * the device side of FCM keeps, in the app's shared preferences "com.google.firebase.messaging":
 * the auto-init flag and the registration token. With auto-init enabled, a token is generated
 * once per installation (random, in FCM's "<installation id>:APA91b..." shape) and handed to the
 * app's messaging service's onNewToken on a background thread, as FCM does; later calls keep it.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import splitties.init.AppCtxKt;

public final class FirebaseMessaging {

    private static final String PREFERENCES = "com.google.firebase.messaging";
    private static final String KEY_AUTO_INIT = "auto_init";
    private static final String KEY_TOKEN = "token";

    private static final ExecutorService SERVICE_THREAD = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Firebase-Messaging-Intent-Handle");
        thread.setDaemon(true);
        return thread;
    });

    private static FirebaseMessaging instance;

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    /** The instance of the running application. */
    public static synchronized FirebaseMessaging getInstance() {
        // No FirebaseApp is needed here, while FCM's getInstance throws when the default
        // FirebaseApp is not initialized.
        Context appContext = AppCtxKt.getAppCtx();
        if (instance == null || instance.context != appContext) {
            instance = new FirebaseMessaging(appContext);
        }
        return instance;
    }

    /** Stores the flag; enabling it generates this installation's token if there is none yet. */
    public void setAutoInitEnabled(boolean enable) {
        preferences().edit().putBoolean(KEY_AUTO_INIT, enable).apply();
        if (enable) {
            ensureToken();
        }
    }

    private void ensureToken() {
        String token;
        synchronized (FirebaseMessaging.class) {
            if (preferences().getString(KEY_TOKEN, null) != null) {
                return;
            }
            token = newToken();
            preferences().edit().putString(KEY_TOKEN, token).commit();
        }
        Intent intent = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                .setPackage(context.getPackageName())
                .putExtra(FirebaseMessagingService.EXTRA_TOKEN, token);
        SERVICE_THREAD.execute(() -> FirebaseMessagingService.dispatch(context, intent));
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static String newToken() {
        SecureRandom random = new SecureRandom();
        byte[] installationId = new byte[16];
        byte[] registration = new byte[105];
        random.nextBytes(installationId);
        random.nextBytes(registration);
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        return Base64.encodeToString(installationId, flags) + ":APA91b"
                + Base64.encodeToString(registration, flags);
    }
}
