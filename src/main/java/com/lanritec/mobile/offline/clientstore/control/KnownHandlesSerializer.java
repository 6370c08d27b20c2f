/*
 * Serializes the server-known ids and the pending handle pairs from ClientStorage as one JSON
 * object. Both lists are read once in the constructor, so later storage changes are not seen;
 * write() then emits {"knownToServer": [...], "new": [...]}.
 */
package com.lanritec.mobile.offline.clientstore.control;

import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.NamePair;
import com.lanritec.mobile.offline.clientstore.storage.ClientStorage;
import com.lanritec.mobile.offline.clientstore.storage.StorageException;
import com.lanritec.mobile.offline.clientstore.transport.ClientStoreException;
import com.lanritec.mobile.offline.clientstore.transport.http.JsonEscaper;
import com.lanritec.mobile.offline.clientstore.transport.http.JsonValue;
import com.lanritec.mobile.offline.clientstore.transport.http.JsonWriter;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

public class KnownHandlesSerializer implements JsonValue {

    private final List<String> knownToServer;
    private final List<String> newHandles;

    public KnownHandlesSerializer(ClientStorage database) throws StorageException {
        this.knownToServer = database.getSiips();
        this.newHandles = toHandleJsonList(database.listPendingItems());
    }

    @SneakyThrows
    private List<String> toHandleJsonList(List<NamePair> failedRefs) {
        try {
            List<String> resultList = new ArrayList<>();
            for (NamePair handlePair : failedRefs) {
                JSONObject result = new JSONObject();
                result.put("type", handlePair.getSource());
                result.put("handle", handlePair.getTarget());
                resultList.add(result.toString());
            }
            return resultList;
        } catch (JSONException e) {
            throw new ClientStoreException("Could not convert handle, type identity.", e);
        }
    }

    /**
     * Each string goes through escape() before it is written, with commas only between items; an
     * empty list gives [].
     */
    private void writeKnownToServer(JsonWriter writer) {
        writer.write("[");
        boolean first = true;
        for (String item : knownToServer) {
            if (!first) {
                writer.write(",");
            }
            first = false;
            writer.write(escape(item));
        }
        writer.write("]");
    }

    /**
     * Items are already serialized JSON objects, so they are written raw, without escaping.
     */
    private void writeNew(JsonWriter writer) {
        writer.write("[");
        boolean first = true;
        for (String item : newHandles) {
            if (!first) {
                writer.write(",");
            }
            first = false;
            writer.write(item);
        }
        writer.write("]");
    }

    /**
     * Example: two known ids and one pending pair give {"knownToServer": [id1,id2], "new":
     * [{...}]}, with each id in its escaped form.
     */
    @Override
    public void write(JsonWriter writer) {
        writer.write("{\"knownToServer\": ");
        writeKnownToServer(writer);
        writer.write(", \"new\": ");
        writeNew(writer);
        writer.write("}");
    }

    @Override
    public void escapeChar(char c, StringBuilder builder) {
        JsonEscaper.escapeChar(this, c, builder);
    }

    @Override
    public String escape(String s) {
        return JsonEscaper.escape(this, s);
    }
}
