/*
 * Stand-in for Firebase (firebase-common), class com.google.firebase.FirebaseApp.
 *
 * Why: Firebase's services cannot run under Robolectric, so Firebase is not served to the build.
 * This keeps the process's registry of apps by name, as FirebaseApp does: the barcode analyzer
 * creates the default app from its options when none exists yet. Only the members the app calls
 * are here.
 */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseApp {

    public static final String DEFAULT_APP_NAME = "[DEFAULT]";

    private static final Map<String, FirebaseApp> INSTANCES = new LinkedHashMap<>();

    private final Context applicationContext;
    private final String name;
    private final FirebaseOptions options;

    private FirebaseApp(Context applicationContext, String name, FirebaseOptions options) {
        this.applicationContext = applicationContext;
        this.name = name;
        this.options = options;
    }

    /** Every app created in this process so far. */
    public static List<FirebaseApp> getApps(Context context) {
        synchronized (INSTANCES) {
            return new ArrayList<>(INSTANCES.values());
        }
    }

    /** Creates the default app; creating it a second time is an error, as with Firebase. */
    public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        synchronized (INSTANCES) {
            if (INSTANCES.containsKey(DEFAULT_APP_NAME)) {
                throw new IllegalStateException(
                        "FirebaseApp name " + DEFAULT_APP_NAME + " already exists!");
            }
            Context appContext = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
            FirebaseApp app = new FirebaseApp(appContext, DEFAULT_APP_NAME, options);
            INSTANCES.put(DEFAULT_APP_NAME, app);
            return app;
        }
    }
}
