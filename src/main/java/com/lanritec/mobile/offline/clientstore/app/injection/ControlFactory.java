/*
 * Returns the module's provideRequestQueue result, rejecting null with NullPointerException
 * through checkNotNullFromProvides. get() delegates to the static provide, so the module is asked
 * again on every call unless the factory is wrapped in DoubleCheck, as DaggerAppComponent does.
 */
package com.lanritec.mobile.offline.clientstore.app.injection;

import javax.inject.Provider;

import com.lanritec.mobile.offline.clientstore.control.bundling.BundleLoaderFactory;

/**
 * Factory for the BundleLoaderFactory that is set as the sync controller's bundleLoaderFactory.
 */
public final class ControlFactory implements Provider {
  private final ClientStoreModule component;

  public ControlFactory(ClientStoreModule component) {
    this.component = component;
  }

  public static ControlFactory create(ClientStoreModule component) {
      return new ControlFactory(component);
  }

  public static BundleLoaderFactory provide(ClientStoreModule component) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(component.provideRequestQueue());
  }

  @Override
  public BundleLoaderFactory get() {
    return provide(component);
  }
}
