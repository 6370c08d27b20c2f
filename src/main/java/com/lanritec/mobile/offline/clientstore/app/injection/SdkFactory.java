/*
 * Supplies the PreferencesStore from provideSdkCache and rejects null with NullPointerException.
 * Each get() re-asks the module; DaggerAppComponent caches it for BundleLoader.
 */
package com.lanritec.mobile.offline.clientstore.app.injection;

import javax.inject.Provider;

import com.lanritec.mobileclient.sdk.storage.PreferencesStore;

public final class SdkFactory implements Provider {
  private final ClientStoreModule component;

  public SdkFactory(ClientStoreModule component) {
    this.component = component;
  }

  public static SdkFactory create(ClientStoreModule component) {
      return new SdkFactory(component);
  }

  public static PreferencesStore provide(ClientStoreModule component) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(component.provideSdkCache());
  }

  @Override
  public PreferencesStore get() {
    return provide(component);
  }
}
