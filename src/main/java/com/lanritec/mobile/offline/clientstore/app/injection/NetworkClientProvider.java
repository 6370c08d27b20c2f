/*
 * get() forwards to the static provide, which calls the module's provideSdkMessenger on each
 * request, so sharing one OkHttpClient rests on the module; a null return throws a
 * NullPointerException.
 */
package com.lanritec.mobile.offline.clientstore.app.injection;

/**
 * Supplies a okhttp3.OkHttpClient built from the module's provideSdkMessenger result.
 */
public final class NetworkClientProvider implements javax.inject.Provider {

  private final ClientStoreModule module;

  public NetworkClientProvider(ClientStoreModule module) {
    this.module = module;
  }

  public static NetworkClientProvider create(ClientStoreModule module) {
    return new NetworkClientProvider(module);
  }

  public static okhttp3.OkHttpClient provide(ClientStoreModule module) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(module.provideSdkMessenger());
  }

  @Override
  public okhttp3.OkHttpClient get() {
    return provide(module);
  }
}
