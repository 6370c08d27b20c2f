/*
 * Dagger-style factory pair: create binds a provider to one module, and get() delegates to the
 * static provide, so each call reaches the module again and this class itself never caches a
 * store.
 */
package com.lanritec.mobile.offline.clientstore.app.injection;

import com.lanritec.mobile.offline.clientstore.storage.settings.SettingsStore;

/**
 * Supplies a SettingsStore from the module's provideSettingsStore result, passed through
 * Preconditions.checkNotNullFromProvides.
 */
public final class StorageProvider implements javax.inject.Provider {

  private final ClientStoreModule module;

  public StorageProvider(ClientStoreModule module) {
    this.module = module;
  }

  public static StorageProvider create(ClientStoreModule module) {
    return new StorageProvider(module);
  }

  public static SettingsStore provide(ClientStoreModule module) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(module.provideSettingsStore());
  }

  @Override
  public SettingsStore get() {
    return provide(module);
  }
}
