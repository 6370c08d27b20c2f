/*
 * Stand-in for Firebase Cloud Messaging (firebase-messaging), class
 * com.google.firebase.messaging.RemoteMessage.
 *
 * Why: Firebase's push service cannot run under Robolectric and is not rebuilt. A message is the
 * extras Bundle of a push, as FCM delivers it: string entries that are not FCM's own ("google.*",
 * "gcm.*", "from", "message_type", "collapse_key") form the data map, and "gcm.notification.*" /
 * "gcm.n.*" entries the notification payload. A test or the start builds one (Builder or the
 * Bundle constructor) and hands it to the app's service with PushServiceStandIn.deliver.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = new Bundle(bundle);
    }

    /** The message's own key/value pairs. */
    public Map<String, String> getData() {
        Map<String, String> data = new LinkedHashMap<>();
        for (String key : bundle.keySet()) {
            String value = isReservedKey(key) ? null : bundle.getString(key);
            if (value != null) {
                data.put(key, value);
            }
        }
        return Collections.unmodifiableMap(data);
    }

    /** The notification payload, or null when the message carries none. */
    public Notification getNotification() {
        String title = notificationValue("title");
        String body = notificationValue("body");
        if (title == null && body == null) {
            return null;
        }
        // The title only decides whether a notification exists here; unlike FCM's Notification,
        // this one keeps just the body.
        return new Notification(body);
    }

    Bundle toBundle() {
        return new Bundle(bundle);
    }

    private String notificationValue(String name) {
        String value = bundle.getString("gcm.n." + name);
        return value != null ? value : bundle.getString("gcm.notification." + name);
    }

    private static boolean isReservedKey(String key) {
        return key.startsWith("google.") || key.startsWith("gcm.") || key.equals("from")
                || key.equals("message_type") || key.equals("collapse_key");
    }

    public static class Notification {

        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }

    public static final class Builder {

        private final Bundle bundle = new Bundle();
        private final Map<String, String> data = new LinkedHashMap<>();

        /** to: the recipient (sender id address), as FCM's builder takes it. */
        public Builder(String to) {
            if (to == null || to.isEmpty()) {
                throw new IllegalArgumentException("Invalid to: " + to);
            }
            bundle.putString("google.to", to);
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            Bundle message = new Bundle(bundle);
            for (Map.Entry<String, String> entry : data.entrySet()) {
                message.putString(entry.getKey(), entry.getValue());
            }
            return new RemoteMessage(message);
        }
    }
}
