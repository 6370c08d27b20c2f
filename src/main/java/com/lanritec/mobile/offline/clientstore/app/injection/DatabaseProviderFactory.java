/*
 * Supplies the DatabaseProvider from ClientStoreModule.provideDataStore and rejects null with
 * NullPointerException. Once DaggerAppComponent caches it, BaseStorageService and StoreRegistry
 * receive the same provider object.
 */
package com.lanritec.mobile.offline.clientstore.app.injection;

import javax.inject.Provider;

import com.lanritec.mobile.offline.clientstore.storage.database.DatabaseProvider;

public final class DatabaseProviderFactory implements Provider {
  private final ClientStoreModule component;

  public DatabaseProviderFactory(ClientStoreModule component) {
    this.component = component;
  }

  public static DatabaseProviderFactory create(ClientStoreModule component) {
      return new DatabaseProviderFactory(component);
  }

  public static DatabaseProvider provide(ClientStoreModule component) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(component.provideDataStore());
  }

  @Override
  public DatabaseProvider get() {
    return provide(component);
  }
}
