/*
 * Parses the header of a delete or upsert full sync command. It first has the injector fill the
 * store field. It then reads the item count and keeps one of two header timestamps as smartStamp,
 * depending on whether the store value is non-empty.
 */
package com.lanritec.mobile.offline.clientstore.batch;

import java.util.Date;

import javax.inject.Inject;

import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.RecordId;
import com.lanritec.mobile.offline.clientstore.app.injection.ClientStoreHolder;
import com.lanritec.mobile.offline.clientstore.sync.replication.ErrorResponsePart;
import com.lanritec.mobileclient.sdk.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Headers for either delete or upsert based full synchronization command.
 */
public abstract class FullSyncBaseCommand extends ErrorResponsePart {
    public final int numberOfItems;
    public final Long smartStamp;
    /**
     * The injection call in the constructor fills this field before it is read. It is
     * package-private, so BatchHelper.setStore can replace it.
     */
    @Inject
    RecordId store;

    public FullSyncBaseCommand(JSONObject header) throws JSONException {
        ClientStoreHolder.getComponent().injectSyncOperation(this);

        // A missing key throws JSONException and a non-numeric string throws
        // NumberFormatException, so construction fails in either case.
        String numberOfItemsStr = header.getString("numberOfItems");
        numberOfItems = Integer.parseInt(numberOfItemsStr);


        // A non-empty store uses smartStamp and an empty or null one uses
        // accessGroupVersionTimestamp. An absent key leaves the field null.
        if (store.getValue() != null && !store.getValue().isEmpty()) {
            if (header.has("smartStamp")) {
                smartStamp = header.getLong("smartStamp");
                Logger.debug("FullSyncBaseCommand", "Server smart stamp: " + new Date(smartStamp).toString());
            } else {
                smartStamp = null;
            }
        } else {
            if (header.has("accessGroupVersionTimestamp")) {
                smartStamp = header.getLong("accessGroupVersionTimestamp");
                Logger.debug("FullSyncBaseCommand", "Server access group version timestamp: " + new Date(smartStamp).toString());
            } else {
                smartStamp = null;
            }
        }
    }

    @Override
    public String toString() {
        return super.toString() +
                ", number of items " + numberOfItems;
    }
}
