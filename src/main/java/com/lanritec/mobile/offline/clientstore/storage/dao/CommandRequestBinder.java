/*
 * Gives a FileReferenceStore its ClientStoreFiles instance by assigning its fileStorageManager
 * field directly, which overwrites any earlier value.
 */
package com.lanritec.mobile.offline.clientstore.storage.dao;

import com.lanritec.mobile.offline.clientstore.errors.ClientStoreFiles;

public final class CommandRequestBinder {
    public static void bindRequest(FileReferenceStore dbFileCommand, ClientStoreFiles storageManager)
    {
        dbFileCommand.fileStorageManager = storageManager;
    }
}
