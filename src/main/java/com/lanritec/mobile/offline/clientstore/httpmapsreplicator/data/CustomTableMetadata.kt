/*
 * Holds a table name with its ctip; equality compares both fields.
 */
package com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data

data class CustomTableMetadata(val tableName: String, val ctip: String)
