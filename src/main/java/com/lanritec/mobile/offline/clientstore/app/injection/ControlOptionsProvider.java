/*
 * Factory for the module's BinaryUploader, taken from provideTransferPolicy: get() delegates to
 * the static provide, which calls the module every time and throws a NullPointerException if it
 * returns null.
 */
package com.lanritec.mobile.offline.clientstore.app.injection;

import com.lanritec.mobile.offline.clientstore.control.BinaryUploader;

public final class ControlOptionsProvider implements javax.inject.Provider {

  private final ClientStoreModule module;

  public ControlOptionsProvider(ClientStoreModule module) {
    this.module = module;
  }

  public static ControlOptionsProvider create(ClientStoreModule module) {
    return new ControlOptionsProvider(module);
  }

  public static BinaryUploader provide(ClientStoreModule module) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(module.provideTransferPolicy());
  }

  @Override
  public BinaryUploader get() {
    return provide(module);
  }
}
