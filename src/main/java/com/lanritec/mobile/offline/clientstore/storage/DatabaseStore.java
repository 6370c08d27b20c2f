/*
 * Extends StoreRegistry with a lazily created FileReferenceStore and a helper that runs a Command
 * inside one database transaction.
 */
package com.lanritec.mobile.offline.clientstore.storage;

import com.lanritec.mobile.offline.clientstore.storage.dao.Command;
import com.lanritec.mobile.offline.clientstore.storage.dao.FileReferenceStore;
import com.lanritec.mobile.offline.clientstore.storage.dao.StoreRegistry;

public class DatabaseStore extends StoreRegistry {
    private FileReferenceStore helper = null;

    /**
     * Synchronized so that concurrent first calls still create a single FileReferenceStore.
     */
    public synchronized FileReferenceStore getHelper() {
        if (helper == null) {
            helper = new FileReferenceStore();
        }
        return helper;
    }

    /**
     * The work commits only if executeForResult returns normally. If it throws, endTransaction in
     * finally runs without setTransactionSuccessful, so the changes roll back and the exception
     * propagates.
     */
    public <T> T runInTransaction(Command<T> cmd) throws StorageException {
        openDatabase().beginTransaction();
        try {
            T result = cmd.executeForResult(this);
            openDatabase().setTransactionSuccessful();
            return result;
        } finally {
            openDatabase().endTransaction();
        }
    }
}
