/*
 * Compiled statement from Database.compileStatement: bind parameters by index, then run it as an
 * update/delete or an insert.
 */
package com.lanritec.mobile.offline.clientstore.storage.database;

public interface Statement {

  void bindNull(int index);
  void bindDouble(int index, double value);
  void bindLong(int index, long value);
  void bindString(int index, String value);
  int executeUpdateDelete();
  long executeInsert();
}
