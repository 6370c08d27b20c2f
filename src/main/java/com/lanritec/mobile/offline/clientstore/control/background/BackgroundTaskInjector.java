/*
 * Static setters that assign BackgroundSyncScheduler's observer, connectivity manager and work
 * manager fields directly, each call overwriting the earlier value without any null check.
 */
package com.lanritec.mobile.offline.clientstore.control.background;

import android.net.ConnectivityManager;

import androidx.work.WorkManager;

/**
 * Inject dependencies into BackgroundSyncScheduler
 */
public final class BackgroundTaskInjector {

    /**
     * Assigns the backgroundObserver field.
     */
    public static void injectTaskConfig(BackgroundSyncScheduler param, BackgroundObserver out) {
        param.backgroundObserver = out;
    }

    public static void injectConnectivityManager(BackgroundSyncScheduler param, ConnectivityManager out) {
        param.connectivityManager = out;
    }

    public static void injectWorkManager(BackgroundSyncScheduler param, WorkManager out) {
        param.workManager = out;
    }
}
