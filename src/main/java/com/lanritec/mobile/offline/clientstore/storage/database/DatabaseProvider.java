/*
 * Hands out the Database; DaggerAppComponent supplies one provider to both BaseStorageService and
 * StoreRegistry.
 */
package com.lanritec.mobile.offline.clientstore.storage.database;

public interface DatabaseProvider {
  Database getDatabase();
}
