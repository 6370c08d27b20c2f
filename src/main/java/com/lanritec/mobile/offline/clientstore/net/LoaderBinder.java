/*
 * Injects a ClientStoreFiles and a SettingsStore into a BinaryRequestBuilder by assigning its
 * fields directly, with no checks.
 */
package com.lanritec.mobile.offline.clientstore.net;

import com.lanritec.mobile.offline.clientstore.storage.settings.SettingsStore;
import com.lanritec.mobile.offline.clientstore.errors.ClientStoreFiles;

public final class LoaderBinder {

    public static void setHandle(BinaryRequestBuilder factory, ClientStoreFiles manager) {
        factory.fileStorageManager = manager;
    }

    public static void setBackend(BinaryRequestBuilder factory, SettingsStore preferences) {
        factory.preferences = preferences;
    }
}
