package com.lanritec.mobile.offline.clientstore.app.injection;

/**
 * Supplies a g.a0 built from the module's provideSdkMessenger result.
 */
public final class NetworkClientProvider implements e.a.a {

  private final ClientStoreModule module;

  public NetworkClientProvider(ClientStoreModule module) {
    this.module = module;
  }

  public static NetworkClientProvider create(ClientStoreModule module) {
    return new NetworkClientProvider(module);
  }

  /**
   * Every call delegates to the module again; this class holds no cached instance.
   */
  public static g.a0 provide(ClientStoreModule module) {
    return d.a.b_2.b(module.provideSdkMessenger());
  }

  @Override
  public g.a0 get() {
    return provide(module);
  }
}
