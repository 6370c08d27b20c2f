/*
 * Static injectors that assign collaborators straight into fields of a ClientStoreManagerService,
 * with no checks and no required order between them.
 */
package com.lanritec.mobile.offline.clientstore;

import com.lanritec.mobile.offline.clientstore.control.SynchController;
import com.lanritec.mobile.offline.clientstore.control.WakeLockManager;
import com.lanritec.mobile.offline.clientstore.control.background.BackgroundSyncScheduler;
import com.lanritec.mobile.offline.clientstore.storage.ClientStorage;
import com.lanritec.mobile.offline.clientstore.storage.settings.SettingsStore;

public final class ServiceFieldSetters {

    public static void setBackgroundTask(ClientStoreManagerService service, BackgroundSyncScheduler scheduler) {
        service.backgroundScheduler = scheduler;
    }

    public static void setControlState(ClientStoreManagerService service, SynchController controlState) {
        service.syncController = controlState;
    }

    /**
     * Writes the configStore field; the method and parameter names differ from the field, so go by
     * the assignment.
     */
    public static void setBackend(ClientStoreManagerService service, SettingsStore backend) {
        service.configStore = backend;
    }

    public static void setDatabase(ClientStoreManagerService service, ClientStorage database) {
        service.storage = database;
    }

    /**
     * Writes the stateTracker field with a WakeLockManager, although the method is named
     * setController.
     */
    public static void setController(ClientStoreManagerService service, WakeLockManager controller) {
        service.stateTracker = controller;
    }
}
