/*
 * Base for batch parts that carry an item count, read once from the numberOfItems string in the
 * JSON.
 */
package com.lanritec.mobile.offline.clientstore.batch;

import com.lanritec.mobile.offline.clientstore.sync.replication.ErrorResponsePart;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Information about number of items in the batch processing.
 */
public abstract class ItemCountBatch extends ErrorResponsePart {
    public final int numberOfItems;

    public ItemCountBatch(JSONObject json) throws JSONException {
        // A missing key or a non-numeric value makes the constructor throw, so no instance is
        // created.
        String numberOfItemsStr = json.getString("numberOfItems");
        numberOfItems = Integer.parseInt(numberOfItemsStr);
    }
}
