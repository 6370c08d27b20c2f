/*
 * Wraps a Database with helpers that run SQL, run raw queries and group work into transactions.
 * execute chooses a path by an action code. Codes 105, 109 and 110 run the SQL directly through
 * execSql or execSqlWithArgs and return -1. Every other code goes to executeWithResult, which
 * binds the args to a compiled statement cached by its SQL text and runs it as an insert (102) or
 * as an update or delete (103, 104).
 */
package com.lanritec.mobile.offline.clientstore.storage.dao

import android.database.Cursor
import com.lanritec.mobile.offline.clientstore.storage.database.Database
import com.lanritec.mobile.offline.clientstore.storage.database.Statement

open class DatabaseAccessor(private val database: Database) {

    /**
     * Compiled statements keyed by exact SQL text, so every caller of this accessor that uses the
     * same text shares one statement.
     */
    private val statementCache: MutableMap<String, Statement> = HashMap()

    private fun getCachedStatement(sql:String, cache: Boolean): Statement {
        // A cached statement is returned even when cache is false; the flag only decides whether a
        // newly compiled statement is stored.
        return statementCache.getOrElse(sql) {
            val statement = database.compileStatement(sql)
            if (cache) {
                statementCache[sql] = statement
            }
            statement
        }
    }

    private fun bindStatement(sql: String, args: Array<out Any?>?, cache: Boolean): Statement {
        val statement = getCachedStatement(sql, cache)
        // Parameters are 1-based, so args[0] binds to position 1; Int is widened to Long, and null
        // or any other type, including Float and Boolean, binds NULL.
        args?.forEachIndexed { i: Int, arg: Any? ->
            when (arg) {
                is String -> statement.bindString(i + 1, arg)
                is Double -> statement.bindDouble(i + 1, arg)
                is Long -> statement.bindLong(i + 1, arg)
                is Int -> statement.bindLong(i + 1, arg.toLong())
                else -> statement.bindNull(i + 1)
            }
        }
        return statement
    }

    /**
     * Example: action 103 compiles or reuses the cached statement, binds args and returns the
     * count from executeUpdateDelete; action 105 with args calls execSqlWithArgs and returns -1
     * whatever the SQL did.
     */
    fun execute(sql: String, args: Array<out Any?>?, action: Int): Long = when(action) {
        105,
        109,
        110 -> {
            if (args != null) {
                database.execSqlWithArgs(sql, args)
            } else {
                database.execSql(sql)
            }
            -1
        }
        else -> {
            // Use compiled statement.
            executeWithResult(sql, args, action, cache = true)
        }
    }

    // Action 102 runs an insert, 103 and 104 an update or delete
    fun executeWithResult(sql: String, args: Array<out Any?>?, action: Int, cache: Boolean): Long {
        val statement = bindStatement(sql, args, cache)
        // Any code other than 102, 103 or 104 binds the statement but never executes it, and
        // returns -1.
        return when (action) {
            102 -> statement.executeInsert()
            103,
            104 -> statement.executeUpdateDelete().toLong()
            else -> -1
        }
    }

    fun rawQuery(sql: String?, args: Array<String>? = emptyArray()): Cursor {
        // A null sql throws NullPointerException here; args defaults to an empty array.
        return database.rawQuery(sql!!, args)
    }

    /**
     * The transaction is marked successful only when block returns normally. If block throws,
     * endTransaction still runs and the exception goes on to the caller.
     */
    fun <T> transaction(block:() -> T): T {
        return try {
            database.beginTransaction()
            block().also {
                database.setTransactionSuccessful()
            }
        } finally {
            database.endTransaction()
        }
    }


}
