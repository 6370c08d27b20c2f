/*
 * Factory for the module's WakeLockManager, taken from provideAppInfo: get() and the static
 * provide both call the module anew on each request and turn a null result into a
 * NullPointerException.
 */
package com.lanritec.mobile.offline.clientstore.app.injection;

import com.lanritec.mobile.offline.clientstore.control.WakeLockManager;

public final class ControlLoaderProvider implements javax.inject.Provider {

  private final ClientStoreModule module;

  public ControlLoaderProvider(ClientStoreModule module) {
    this.module = module;
  }

  public static ControlLoaderProvider create(ClientStoreModule module) {
    return new ControlLoaderProvider(module);
  }

  public static WakeLockManager provide(ClientStoreModule module) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(module.provideAppInfo());
  }

  @Override
  public WakeLockManager get() {
    return provide(module);
  }
}
