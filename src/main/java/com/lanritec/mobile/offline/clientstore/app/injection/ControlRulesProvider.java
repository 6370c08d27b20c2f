/*
 * Factory for the module's ResponseProcessorFactory, taken from provideNetworkMonitor: get()
 * delegates to the static provide, which also serves callers that hold only the module, and a null
 * result throws a NullPointerException.
 */
package com.lanritec.mobile.offline.clientstore.app.injection;

import com.lanritec.mobile.offline.clientstore.control.response.ResponseProcessorFactory;

public final class ControlRulesProvider implements javax.inject.Provider {

  private final ClientStoreModule module;

  public ControlRulesProvider(ClientStoreModule module) {
    this.module = module;
  }

  public static ControlRulesProvider create(ClientStoreModule module) {
    return new ControlRulesProvider(module);
  }

  public static ResponseProcessorFactory provide(ClientStoreModule module) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(module.provideNetworkMonitor());
  }

  @Override
  public ResponseProcessorFactory get() {
    return provide(module);
  }
}
