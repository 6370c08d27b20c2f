package com.lanritec.mobile.offline.clientstore.documentstore;

import com.lanritec.mobile.offline.clientstore.storage.DatabaseStore;

public final class StorageInjector {

  /**
   * Sets the package-visible databaseStore field directly, so this must stay in the same package as
   * the store.
   */
  public static void injectStorage(ClientStoreDocumentStore clientStoreDocumentStore,
      DatabaseStore databaseStore) {
    clientStoreDocumentStore.databaseStore = databaseStore;
  }
}
