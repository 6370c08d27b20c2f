/*
 * Supplies the ClientStoreManagerService from the module and rejects null with
 * NullPointerException. Once DaggerAppComponent caches it, ClientStoreManager,
 * ClientStoreBasedWebAppProvider and ClientStoreWebViewPlugin all receive that one service object.
 */
package com.lanritec.mobile.offline.clientstore.app.injection;

import javax.inject.Provider;

import com.lanritec.mobile.offline.clientstore.ClientStoreManagerService;

public final class ClientStoreServiceFactory implements Provider {
  private final ClientStoreModule component;

  public ClientStoreServiceFactory(ClientStoreModule component) {
    this.component = component;
  }

  public static ClientStoreServiceFactory create(ClientStoreModule component) {
      return new ClientStoreServiceFactory(component);
  }

  public static ClientStoreManagerService provide(ClientStoreModule component) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(component.provideClientStoreManagerService());
  }

  @Override
  public ClientStoreManagerService get() {
    return provide(component);
  }
}
