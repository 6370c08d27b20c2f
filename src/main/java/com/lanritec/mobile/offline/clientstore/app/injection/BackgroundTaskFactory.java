/*
 * Supplies a BackgroundObserver from ClientStoreModule.provideBackgroundTaskController and rejects
 * null with NullPointerException. DaggerAppComponent caches its result and injects it as a
 * BackgroundSyncScheduler's task config.
 */
package com.lanritec.mobile.offline.clientstore.app.injection;

import javax.inject.Provider;

import com.lanritec.mobile.offline.clientstore.control.background.BackgroundObserver;

public final class BackgroundTaskFactory implements Provider {
  private final ClientStoreModule component;

  public BackgroundTaskFactory(ClientStoreModule component) {
    this.component = component;
  }

  public static BackgroundTaskFactory create(ClientStoreModule component) {
      return new BackgroundTaskFactory(component);
  }

  public static BackgroundObserver provide(ClientStoreModule component) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(component.provideBackgroundTaskController());
  }

  @Override
  public BackgroundObserver get() {
    return provide(component);
  }
}
