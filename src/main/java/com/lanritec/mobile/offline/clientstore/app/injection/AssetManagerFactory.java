/*
 * Supplies the module's provideAssetManager result as a Provider, throwing NullPointerException
 * through checkNotNullFromProvides when it is null. Every get() calls the module again; caching
 * comes only from DaggerAppComponent's DoubleCheck wrapper.
 */
package com.lanritec.mobile.offline.clientstore.app.injection;

import android.content.res.AssetManager;

import javax.inject.Provider;

public final class AssetManagerFactory implements Provider {
  private final ClientStoreModule component;

  public AssetManagerFactory(ClientStoreModule component) {
    this.component = component;
  }

  public static AssetManagerFactory create(ClientStoreModule component) {
      return new AssetManagerFactory(component);
  }

  public static AssetManager provide(ClientStoreModule component) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(component.provideAssetManager());
  }

  @Override
  public AssetManager get() {
    return provide(component);
  }
}
