/*
 * Factory for the module's FileUploader: get() forwards to the static provide, which calls the
 * module on every request, so any reuse is up to the module, and a null from the module raises a
 * NullPointerException.
 */
package com.lanritec.mobile.offline.clientstore.app.injection;

import com.lanritec.mobile.offline.clientstore.core.FileUploader;

/**
 * Supplies a FileUploader from the module's provideSyncStatus result, passed through Preconditions.checkNotNullFromProvides
 * before it is returned.
 */
public final class ConfigProvider implements javax.inject.Provider {

  private final ClientStoreModule module;

  public ConfigProvider(ClientStoreModule module) {
    this.module = module;
  }

  public static ConfigProvider create(ClientStoreModule module) {
    return new ConfigProvider(module);
  }

  public static FileUploader provide(ClientStoreModule module) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(module.provideSyncStatus());
  }

  @Override
  public FileUploader get() {
    return provide(module);
  }
}
