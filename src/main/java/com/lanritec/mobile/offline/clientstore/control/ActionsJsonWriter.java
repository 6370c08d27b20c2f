/*
 * Streams the stored forwarded actions into a JsonWriter as a JSON array. write() fetches the ids
 * from ClientStorage, writeActions loads each operation, and writeAction emits a content object
 * built from the operation's metadata and data, followed by an optional file reference. Text is
 * written piece by piece, so the output is valid JSON only if each metadata and data string
 * already is.
 */
package com.lanritec.mobile.offline.clientstore.control;

import com.lanritec.mobile.offline.clientstore.model.Setting;
import com.lanritec.mobile.offline.clientstore.storage.ClientStorage;
import com.lanritec.mobile.offline.clientstore.storage.StorageException;
import com.lanritec.mobile.offline.clientstore.transport.http.JsonEscaper;
import com.lanritec.mobile.offline.clientstore.transport.http.JsonValue;
import com.lanritec.mobile.offline.clientstore.transport.http.JsonWriter;
import com.lanritec.mobileclient.sdk.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class ActionsJsonWriter implements JsonValue {

    private static final String TAG = "com.lanritec.mobile.offline.clientstore.control.f";

    private final ClientStorage storage;

    public ActionsJsonWriter(ClientStorage storage) {
        this.storage = storage;
    }

    /**
     * Returns the text before the last dot, or the whole string if it has no dot: "a.b.c" gives
     * "a.b", and "abc" stays "abc".
     */
    private static String getParentPackage(String s) {
        int lastIndex = s.lastIndexOf('.');
        if (lastIndex != -1) {
            return s.substring(0, lastIndex);
        }
        return s;
    }

    /**
     * Loads each operation by id in array order and puts a comma between elements but not after
     * the last; an empty id array writes nothing, which gives [].
     */
    private void writeActions(JsonWriter writer, int[] actionIds) throws StorageException, JSONException {
        for (int i = 0; i < actionIds.length; i++) {
            writeAction(writer, this.storage.getOperation(actionIds[i]));
            if (i < actionIds.length - 1) {
                writer.write(",");
            }
        }
    }

    /**
     * Adds a reference member only when the operation has a file reference id; the id is cut at
     * its last dot, and an invalid flag is added for operations that are not valid.
     */
    private void writeReference(JsonWriter writer, Setting op) {
        String fileReferenceId = op.getFileReferenceId();
        if (fileReferenceId != null) {
            writer.write(",\"reference\":{ \"filereferenceid\":\"");
            writer.write(getParentPackage(fileReferenceId));
            writer.write("\"");
            if (!op.isValid()) {
                writer.write(",            \"invalid\":true");
            }
            writer.write("             } ");
        }
    }

    /**
     * Produces { "content": {...}, "reference": {...} }, where the reference part appears only
     * when a file reference id exists.
     */
    private void writeAction(JsonWriter writer, Setting op) throws JSONException {
        writer.write("{ \"content\": ");
        writeContent(writer, op);
        writeReference(writer, op);
        writer.write("}");
    }

    private void writeContent(JsonWriter writer, Setting op) throws JSONException {
        // Parsing first checks that the metadata is a JSON object and whether it already holds
        // data; a string that is not an object throws JSONException up to write(). Example:
        // metadata {"a":1} with data [1] gives {"a":1, "data": [1]}.
        JSONObject content = new JSONObject(op.getMetadata());
        // Writes the metadata JSON without its final '}' (char 125) so a data field can be added
        // before it is closed again.
        writer.write(op.getMetadata().substring(0, op.getMetadata().lastIndexOf(125)));
        if (!content.has("data")) {
            writer.write(", \"data\": ");
            // The data is inserted raw, so it must already be valid JSON.
            writer.write(op.getData());
        }
        writer.write("}");
    }

    @Override
    public void write(JsonWriter writer) {
        try {
            int actionIds[] = this.storage.getForwardedActionIds();
            writer.write("[");
            writeActions(writer, actionIds);
            writer.write("]");
        } catch (StorageException | JSONException e) {
            Logger.debug(TAG, "Cannot read actions", e);
            // Failing the request keeps the actions queued; a half-written array is never sent.
            throw new IllegalStateException("Cannot read actions", e);
        }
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
