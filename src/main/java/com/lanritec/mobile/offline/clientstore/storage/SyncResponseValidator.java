/*
 * Lazily created singleton that detects duplicate items in a sync response. It passes the item
 * store's getSiipsByKey map to getMovedSiips, logs each returned entry through Logger.wtf with its
 * type and handle, and reports whether any were found.
 */
package com.lanritec.mobile.offline.clientstore.storage;

import com.lanritec.mobile.offline.clientstore.storage.dao.StoreRegistry;
import com.lanritec.mobileclient.sdk.log.Logger;

import java.util.Map;

public class SyncResponseValidator {

    private static SyncResponseValidator instance = null;

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static SyncResponseValidator getInstance() {
        if(instance == null) {
            instance = new SyncResponseValidator();
        }

        return instance;
    }

    public boolean hasDuplicateItems(StoreRegistry manager) throws StorageException {

        // The stored entries, keyed by type and handle, serve as input for the duplicate lookup on
        // the next line.
        Map<SynchronizationItemKey, String> storedItems = manager.getItemStore().getSiipsByKey();

        Map<SynchronizationItemKey, String> duplicateItems =
                manager.getItemStore().getMovedSiips(storedItems);

        // Every duplicate is logged before returning, so all of them show up in the log, not just
        // the first.
        if (duplicateItems.size() > 0) {

            for (Map.Entry<SynchronizationItemKey, String> entry : duplicateItems.entrySet()) {
                Logger.wtf(SyncResponseValidator.class.getName(),
                        "Packaging error! Duplicated item type='" +
                                entry.getKey().getType() + "', handle='" + entry.getKey().getHandle() +
                                "' found in synchronization response. It already exists in clientstore.");
            }

            return true;
        }

        return false;
    }
}
