/*
 * Supplies the server URL string from provideServerUrl. A null URL raises NullPointerException at
 * injection time rather than later, inside BundleLoader.
 */
package com.lanritec.mobile.offline.clientstore.app.injection;

import javax.inject.Provider;

public final class StringFactory implements Provider {
  private final ClientStoreModule component;

  public StringFactory(ClientStoreModule component) {
    this.component = component;
  }

  public static StringFactory create(ClientStoreModule component) {
      return new StringFactory(component);
  }

  public static String provide(ClientStoreModule component) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(component.provideServerUrl());
  }

  @Override
  public String get() {
    return provide(component);
  }
}
