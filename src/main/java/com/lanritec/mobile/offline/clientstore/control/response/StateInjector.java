/*
 * Static setters that assign ResponseProcessor's record store, preferences and client storage
 * fields directly; each call overwrites the field without checks.
 */
package com.lanritec.mobile.offline.clientstore.control.response;

import com.lanritec.mobile.offline.clientstore.storage.ClientStorage;
import com.lanritec.mobile.offline.clientstore.storage.DatabaseStore;
import com.lanritec.mobile.offline.clientstore.storage.settings.SettingsStore;

public final class StateInjector {

    public static void injectRecordStore(ResponseProcessor param, DatabaseStore recordStore) {
        param.storeRegistry = recordStore;
    }

    /**
     * The SettingsStore parameter named queue is stored in the preferences field.
     */
    public static void injectQueue(ResponseProcessor param, SettingsStore queue) {
        param.preferences = queue;
    }

    public static void injectStorage(ResponseProcessor param, ClientStorage tablesAccess) {
        param.storageService = tablesAccess;
    }
}
