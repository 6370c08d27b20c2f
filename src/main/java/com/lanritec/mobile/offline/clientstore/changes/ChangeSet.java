package com.lanritec.mobile.offline.clientstore.changes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Result of processing a Data changes sent from Pega.
 * <p>
 * It contains names of the tables that will be updated, the upserts and the deletes.
 */
public class ChangeSet {

    /**
     * Always non-null: a null vararg becomes an empty array, and a copy is kept so later changes
     * to the caller's array do not show here.
     */
    private String[] tableNames;
    /**
     * Remote updates to apply, keyed by name.
     */
    private Map<String, List<String>> upserts = new HashMap<>();
    /**
     * Deletes to apply, keyed by name.
     */
    private Map<String, List<String>> deletes = new HashMap<>();
    /**
     * If set to true, then the whole Data changes sync associated with this ChangeSet was complete.
     */
    private boolean complete = false;
    /**
     * A set, so adding the same name twice keeps one entry.
     */
    private final Set<String> names = new HashSet<>();

    /**
     * Creates dataset.
     *
     * @param tableName names of tables that will be updated with this change set; null is treated as no tables
     */
    public ChangeSet(String... tableName) {

        this.tableNames = tableName == null ? new String[0] : Arrays.copyOf(tableName, tableName.length);
    }


    /**
     * Add new change set Name to dataset
     *
     * @param name change set name
     */
    public void addName(String name) {
        names.add(name);
    }

    /**
     * @return deletes keyed by name
     */
    public Map<String, List<String>> getDeletes() {
        // Returns the live map; edits by the caller change this change set.
        return deletes;
    }

    /**
     * @return change set names
     */
    public List<String> getNames() {
        // Returns a fresh copy in no fixed order; editing it does not affect the stored names.
        return new ArrayList<>(names);
    }

    /**
     * @return names of the tables that will be updated with this change set
     */
    public String[] getTableNames() { return tableNames; }

    /**
     * @return upserts keyed by name
     */
    public Map<String, List<String>> getUpserts() {
        return upserts;
    }

    /**
     * When a record is both updated and deleted in the same batch, then the delete is ignored.
     */
    public void removeUpsertsFromDeletes() {
        // Upserts win: ids present in both maps for the same name are dropped from deletes. Call
        // this after both maps are filled, or later deletes survive.
        for (Map.Entry<String, List<String>> upsert : this.upserts.entrySet()) {
            String name = upsert.getKey();
            List<String> ids = upsert.getValue();
            List<String> deletesForName = deletes.get(name);
            // Names with no deletes, or with a null upsert list, are skipped.
            if (deletesForName != null && ids != null) {
                // removeAll drops every matching occurrence, so duplicate delete ids go too.
                deletesForName.removeAll(ids);
            }
        }
    }

    /**
     *
     * @param deletes deletes keyed by name
     */
    public void setDeletes(Map<String, List<String>> deletes) {
        // Stores the given map without copying; passing null makes removeUpsertsFromDeletes throw.
        this.deletes = deletes;
    }

    /**
     *
     * @param upserts mapping update name to list of records ids
     */
    public void setUpserts(Map<String, List<String>> upserts) {
        // Stores the given map without copying; passing null makes removeUpsertsFromDeletes throw.
        this.upserts = upserts;
    }

    /**
     *
     * @param complete set true if the ChangeSet is no longer expected to contain data (all is synchronized)
     */
    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    /**
     * @return True if the action is complete
     */
    public boolean isComplete() {
        return complete;
    }
}
