/*
 * Exposes ClientStoreModule.provideOfflineStatus as a Provider of CommunicationHandler.
 * checkNotNullFromProvides throws NullPointerException if the module returns null. Each get() asks
 * the module again; DaggerAppComponent adds caching by wrapping this factory in DoubleCheck.
 */
package com.lanritec.mobile.offline.clientstore.app.injection;

import javax.inject.Provider;

import com.lanritec.mobile.offline.clientstore.net.CommunicationHandler;

public final class ActionFactory implements Provider {
  private final ClientStoreModule component;

  public ActionFactory(ClientStoreModule component) {
    this.component = component;
  }

  public static ActionFactory create(ClientStoreModule component) {
      return new ActionFactory(component);
  }

  public static CommunicationHandler provide(ClientStoreModule component) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(component.provideOfflineStatus());
  }

  @Override
  public CommunicationHandler get() {
    return provide(component);
  }
}
