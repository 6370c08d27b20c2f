/*
 * Writes a SettingsStore directly into EncryptedDatabaseProvider's preferences field;
 * DaggerAppComponent.fillConfig calls it during injectConfig.
 */
package com.lanritec.mobile.offline.clientstore.storage.database.config;

import com.lanritec.mobile.offline.clientstore.storage.settings.SettingsStore;

public final class ConfigInjector {

    public static void setSession(EncryptedDatabaseProvider instance, SettingsStore preferences) {
        instance.preferences = preferences;
    }
}
