/*
 * Base for the data statement builders: holds the target table name and its definition, and quotes
 * identifiers by doubling embedded quotes, so a"b becomes "a""b".
 */
package com.lanritec.mobile.offline.clientstore.httpmapsreplicator.operation.data;

import com.lanritec.mobile.offline.clientstore.control.TableDefinition;

public abstract class SqlStatement {

    protected String tableName;
    protected TableDefinition store;

    public SqlStatement(String tableName, TableDefinition store) {
        this.tableName = tableName;
        this.store = store;
    }

    static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
