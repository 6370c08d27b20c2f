/*
 * Static setters that assign a BundleLoader's asset manager, bundleAccessGroup string, core
 * preferences store and client storage fields directly, overwriting earlier values without checks.
 */
package com.lanritec.mobile.offline.clientstore.control.bundling;

import android.content.res.AssetManager;

import com.lanritec.mobile.offline.clientstore.storage.ClientStorage;
import com.lanritec.mobileclient.sdk.storage.PreferencesStore;

public final class ConfigInjector {

    public static void injectAssets(BundleLoader param, AssetManager assets) {
        param.assetManager = assets;
    }

    /**
     * The path string is stored in the bundleAccessGroup field.
     */
    public static void injectPath(BundleLoader param, String path) {
        param.bundleAccessGroup = path;
    }

    /**
     * The PreferencesStore is stored in the corePrefs field.
     */
    public static void injectCallback(BundleLoader param, PreferencesStore callback) {
        param.corePrefs = callback;
    }

    public static void injectStorage(BundleLoader param, ClientStorage tablesAccess) {
        param.storageService = tablesAccess;
    }
}
