package com.lanritec.mobile.offline.clientstore.app.injection;

import com.lanritec.mobile.offline.clientstore.storage.settings.SettingsStore;

/**
 * Supplies a SettingsStore from the module's provideSettingsStore result, passed through
 * d.a.b_2.b.
 */
public final class StorageProvider implements e.a.a {

  private final ClientStoreModule module;

  public StorageProvider(ClientStoreModule module) {
    this.module = module;
  }

  public static StorageProvider create(ClientStoreModule module) {
    return new StorageProvider(module);
  }

  public static SettingsStore provide(ClientStoreModule module) {
    return d.a.b_2.b(module.provideSettingsStore());
  }

  /**
   * Each get call asks the module again, so caching depends on the module.
   */
  @Override
  public SettingsStore get() {
    return provide(module);
  }
}
