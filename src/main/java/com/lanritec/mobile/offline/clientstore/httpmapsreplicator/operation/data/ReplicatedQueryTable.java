/*
 * Hands out the SQL text for each replication operation on one table, building it on first request
 * with the matching SqlStatement subclass and caching the result by operation name. Every builder
 * gets its table name from getTableName, so one instance targets either the TMP_ or the SRC_ copy,
 * chosen at construction. The cache holds only SQL strings; callers bind the parameters
 * themselves.
 */
package com.lanritec.mobile.offline.clientstore.httpmapsreplicator.operation.data;

import com.lanritec.mobile.offline.clientstore.control.TableDefinition;

import java.util.HashMap;
import java.util.Map;

public class ReplicatedQueryTable {
    private final TableDefinition store;
    /**
     * Keyed by enum constant name; the definition and the temporary choice are not reassigned here
     * after construction, so a cached string stays valid for the life of the instance.
     */
    private final Map<String, String> statementCache = new HashMap<>();
    private boolean temporary;

    public ReplicatedQueryTable(TableDefinition store, boolean temporary) {
        this.store = store;
        this.temporary = temporary;
    }

    public String getStatement(Operation operation) {
        String key = operation.toString();

        if (statementCache.containsKey(key)) {
            return statementCache.get(key);
        }

        String sql = null;
        switch (operation) {
            case DELETE_RECORD:
                sql = new DeleteRecordSql(getTableName(), this.store).toSql();
                break;
            case INSERT_RECORD:
                sql = new InsertRecordSql(getTableName(), this.store).toSql();
                break;
            case APPLY_SOFT_DELETED:
                sql = new ApplySoftDeletedSql(getTableName(), this.store).toSql();
                break;
            case APPLY_SOFT_UPSERTED:
                sql = new ApplySoftUpsertedSql(getTableName(), this.store).toSql();
                break;
            case REJECT_SOFT_DELETED_TRANSACTION:
                sql = new RejectSoftDeletedSql(getTableName(), this.store).toSql();
                break;
            case REJECT_SOFT_INSERTED_TRANSACTION:
                sql = new RejectSoftInsertedSql(getTableName(), this.store).toSql();
                break;
            case TRUNCATE_TABLE:
                sql = new InternalFlagUpdateQuery(getTableName(), this.store).toSql();
                break;
        }

        statementCache.put(key, sql);
        return sql;
    }

    public TableDefinition getStore() {
        return store;
    }

    public String getTableName() {
        // A definition named orders yields TMP_orders when temporary and SRC_orders otherwise.
        return (temporary ? "TMP_" : "SRC_") + store.getName();
    }

    public enum Operation {
        DELETE_RECORD,
        INSERT_RECORD,
        APPLY_SOFT_DELETED,
        APPLY_SOFT_UPSERTED,
        REJECT_SOFT_INSERTED_TRANSACTION,
        REJECT_SOFT_DELETED_TRANSACTION,
        TRUNCATE_TABLE
    }
}
