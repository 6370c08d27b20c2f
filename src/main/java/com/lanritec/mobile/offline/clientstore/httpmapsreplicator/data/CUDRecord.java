/*
 * Builds one upsert or delete row against a TableDefinition. The caller sets the operation, feeds
 * values in order through addValue, where each value is parsed by its column, then calls finish to
 * get the row with a trailing marker. For DELETE only key columns are fed, so values holds keys
 * alone. For UPSERT every column is fed, and the keys are picked out later by the schema's key
 * indexes. toValueArray and toJson both pull out those key values, one as an array and the other
 * as a JSON array string.
 */
package com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data;

import com.lanritec.mobile.offline.clientstore.control.TableDefinition;
import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.type.ConverterException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/*
  Create/Update/Delete Operation Record handler class
 */
public class CUDRecord {

    private TableDefinition schema;
    private List<Object> values;
    /**
     * Count of values accepted so far; it is the position in the column list or, for DELETE, in
     * the key index list.
     */
    private int index;
    private Operation operation;

    public CUDRecord(TableDefinition aSchema) {
        schema = aSchema;
        values = new ArrayList<>();
    }

    /**
     * Add a value to the record
     *
     * @param aValue value string
     * @throws ReplicatorException Error during parsing value
     */
    @SuppressWarnings("WeakerAccess")
    public void addValue(String aValue) throws ReplicatorException {
        try {
            // For DELETE the position is mapped through the key indexes, so keys at [0, 3] send
            // the second value to column 3. A null operation is indexed like UPSERT, so set the
            // operation first.
            int index2 = operation == Operation.DELETE ? schema.getKeyIndexes().get(index) : index;
            // A value that fails to parse is neither stored nor counted, so index still points at
            // the same column.
            values.add(schema.getColumnAt(index2).parse(aValue));
        } catch (ConverterException e) {
            // Recomputes the column only to name it in the error message.
            int index2 = operation == Operation.DELETE ? schema.getKeyIndexes().get(index) : index;
            throw new ReplicatorException("Error during parsing value for [" + schema.getColumnName(index2) + "] column: " + e.getMessage(), e);
        }
        index++;
    }

    /**
     * Returns array of key column values
     *
     * @return Array of values
     */
    public Object[] toValueArray() {
        // Still works after finish, because the marker sits after every position read here.
        List<Object> res = new ArrayList<>();
        if (operation == Operation.DELETE) {
            for (int i = 0; i < schema.getKeyCount(); i++) {
                res.add(values.get(i));
            }
        } else {
            for (int i : schema.getKeyIndexes()) {
                res.add(values.get(i));
            }
        }
        return res.toArray();
    }

    public Operation getOperation() {
        return operation;
    }

    public enum Operation {DELETE, UPSERT}

    /**
     * Returns ids from data
     *
     * @return Record Ids
     */
    public String toJson() {
        JSONArray result = new JSONArray();
        if (operation == Operation.DELETE) {
            for (int i = 0; i < schema.getKeyCount(); i++) {
                result.put(values.get(i));
            }
        } else {
            List<Integer> indexes = schema.getKeyIndexes();
            for (int i = 0; i < indexes.size(); i++) {
                result.put(values.get(indexes.get(i)));
            }
        }
        return result.toString();
    }

    public Object[] finish() throws ReplicatorException {
        // Example: a 5-column UPSERT after five addValue calls gets 2 appended and returns six
        // elements; a second finish then sees six values and throws. A null operation is checked
        // as a delete.
        if (operation == Operation.UPSERT) {
            if (schema.getColumnCount() == values.size())
                values.add(2); // upsert marker
            else throw new ReplicatorException("Attempt store of not completed record!");
        } else {
            if (schema.getKeyCount() == values.size())
                values.add(1); // delete marker
            else throw new ReplicatorException("Attempt delete not correctly described record!");
        }
        return values.toArray();
    }

    /**
     * Does not clear values or index, so changing the operation midway keeps the earlier values.
     */
    public void setOperation(Operation op) {
        operation = op;
    }

}
