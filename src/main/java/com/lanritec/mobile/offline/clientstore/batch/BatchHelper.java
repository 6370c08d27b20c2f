package com.lanritec.mobile.offline.clientstore.batch;

import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.RecordId;

/**
 * Lets code outside the subclass hierarchy replace the injected store, since the field is
 * package-private.
 */
public final class BatchHelper {

    /**
     * Sets Record id store onto given {@link FullSyncBaseCommand} object.
     * @param fullSyncCommand command to fill with store id
     * @param rid record id with store
     */
    public static void setStore(FullSyncBaseCommand fullSyncCommand, RecordId rid) {
        // Takes effect only on later reads; smartStamp was already chosen from the store seen in
        // the constructor.
        fullSyncCommand.store = rid;
    }
}
