/*
 * Injects a SettingsStore into a SyncRequestBuilder by assigning its preferences field directly.
 */
package com.lanritec.mobile.offline.clientstore.net;

import com.lanritec.mobile.offline.clientstore.storage.settings.SettingsStore;

public final class HandlerBinder {

    public static void setBackend(SyncRequestBuilder builder, SettingsStore preferences) {
        builder.preferences = preferences;
    }
}
