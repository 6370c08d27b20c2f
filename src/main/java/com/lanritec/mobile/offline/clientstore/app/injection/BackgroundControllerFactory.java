/*
 * Supplies a BackgroundSyncScheduler from ClientStoreModule.provideBackgroundTaskScheduler. A null
 * result raises NullPointerException in checkNotNullFromProvides. The static provide and the
 * instance get() give the same result; get() simply keeps the module in a field so the factory can
 * be handed around as a Provider.
 */
package com.lanritec.mobile.offline.clientstore.app.injection;

import javax.inject.Provider;

import com.lanritec.mobile.offline.clientstore.control.background.BackgroundSyncScheduler;

public final class BackgroundControllerFactory implements Provider {
  private final ClientStoreModule component;

  public BackgroundControllerFactory(ClientStoreModule component) {
    this.component = component;
  }

  public static BackgroundControllerFactory create(ClientStoreModule component) {
      return new BackgroundControllerFactory(component);
  }

  public static BackgroundSyncScheduler provide(ClientStoreModule component) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(component.provideBackgroundTaskScheduler());
  }

  @Override
  public BackgroundSyncScheduler get() {
    return provide(component);
  }
}
