package com.lanritec.mobile.offline.clientstore.app.injection;

import javax.inject.Provider;

import com.lanritec.mobile.offline.clientstore.storage.ClientStorage;

/**
 * Factory for the module's file storage; provide returns whatever Preconditions.checkNotNullFromProvides hands back for the
 * module result.
 */
public final class StorageFactory implements Provider {
  private final ClientStoreModule component;

  public StorageFactory(ClientStoreModule component) {
    this.component = component;
  }

  public static StorageFactory create(ClientStoreModule component) {
      return new StorageFactory(component);
  }

  /**
   * Static form that the instance get calls, so both paths return the same value.
   */
  public static ClientStorage provide(ClientStoreModule component) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(component.provideFileStorage());
  }

  @Override
  public ClientStorage get() {
    return provide(component);
  }
}
