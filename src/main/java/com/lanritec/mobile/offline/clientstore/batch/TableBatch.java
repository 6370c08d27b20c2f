package com.lanritec.mobile.offline.clientstore.batch;

import com.lanritec.mobile.offline.clientstore.sync.replication.TableResponsePart;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Information about batch for given table. Table batch has a name of the table it applies to.
 */
public abstract class TableBatch extends TableResponsePart {
    public final String tableName;

    public TableBatch(JSONObject tb) throws JSONException {
        // Both a missing key and an explicit JSON null are rejected, so every constructed batch
        // has a non-null tableName.
        if (tb.has("tableName") && !tb.isNull("tableName")) {
            tableName = tb.getString("tableName");
        } else {
            throw new JSONException("Incoming Batch has not defined property tableName");
        }
    }

    @Override
    public String toString() {
        return super.toString() + " table name: " +  tableName;
    }
}
