/*
 * Factory for the module's SynchController, taken from provideRetryPolicy; each get() reaches the
 * module again through the static provide, and a null result ends in a NullPointerException.
 */
package com.lanritec.mobile.offline.clientstore.app.injection;

import com.lanritec.mobile.offline.clientstore.control.SynchController;

public final class ControlProvider implements javax.inject.Provider {

  private final ClientStoreModule module;

  public ControlProvider(ClientStoreModule module) {
    this.module = module;
  }

  public static ControlProvider create(ClientStoreModule module) {
    return new ControlProvider(module);
  }

  public static SynchController provide(ClientStoreModule module) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(module.provideRetryPolicy());
  }

  @Override
  public SynchController get() {
    return provide(module);
  }
}
