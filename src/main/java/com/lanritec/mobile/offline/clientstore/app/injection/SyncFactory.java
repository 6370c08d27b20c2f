/*
 * Supplies ClientStoreFiles from provideFileRootStore and rejects null with NullPointerException.
 * Once cached by DaggerAppComponent, one instance serves six different injection targets.
 */
package com.lanritec.mobile.offline.clientstore.app.injection;

import javax.inject.Provider;

import com.lanritec.mobile.offline.clientstore.errors.ClientStoreFiles;

public final class SyncFactory implements Provider {
  private final ClientStoreModule component;

  public SyncFactory(ClientStoreModule component) {
    this.component = component;
  }

  public static SyncFactory create(ClientStoreModule component) {
      return new SyncFactory(component);
  }

  public static ClientStoreFiles provide(ClientStoreModule component) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(component.provideFileRootStore());
  }

  @Override
  public ClientStoreFiles get() {
    return provide(component);
  }
}
