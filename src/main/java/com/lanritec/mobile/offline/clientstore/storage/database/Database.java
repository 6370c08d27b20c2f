/*
 * Abstraction over a SQL handle: queries return Android Cursors, compiled SQL returns Statement
 * objects, and transactions are driven by explicit begin, success and end calls.
 */
package com.lanritec.mobile.offline.clientstore.storage.database;

import android.database.Cursor;

public interface Database {
  Cursor rawQuery(String sql, String[] selectionArgs);

  void beginTransaction();
  void endTransaction();
  void execSql(final String sql) ;

  void execSqlWithArgs(final String sql, final Object[] bindArgs);
  void execUpdate(final String sql);

  Statement compileStatement(String sql);
  void setTransactionSuccessful();
}
