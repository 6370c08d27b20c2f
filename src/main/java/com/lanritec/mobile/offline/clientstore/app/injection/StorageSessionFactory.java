/*
 * Supplies the DatabaseStore from provideDAOManager and rejects null with NullPointerException.
 * get() re-asks the module each time, so the object is shared only through DaggerAppComponent's
 * DoubleCheck caching.
 */
package com.lanritec.mobile.offline.clientstore.app.injection;

import javax.inject.Provider;

import com.lanritec.mobile.offline.clientstore.storage.DatabaseStore;

public final class StorageSessionFactory implements Provider {
  private final ClientStoreModule component;

  public StorageSessionFactory(ClientStoreModule component) {
    this.component = component;
  }

  public static StorageSessionFactory create(ClientStoreModule component) {
      return new StorageSessionFactory(component);
  }

  public static DatabaseStore provide(ClientStoreModule component) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(component.provideDAOManager());
  }

  @Override
  public DatabaseStore get() {
    return provide(component);
  }
}
