package com.lanritec.mobile.offline.clientstore.control;

import com.lanritec.mobile.offline.clientstore.control.bundling.BundleLoaderFactory;
import com.lanritec.mobile.offline.clientstore.control.response.ResponseProcessorFactory;
import com.lanritec.mobile.offline.clientstore.net.CommunicationHandler;
import com.lanritec.mobile.offline.clientstore.storage.ClientStorage;
import com.lanritec.mobile.offline.clientstore.storage.settings.SettingsStore;

/**
 * Assigns dependencies directly into SynchController's package-private fields. The component
 * injection in the constructor uses it, so these fields must not be made private.
 */
public final class SynchControllerInjector {
  public static void injectInitializer(SynchController component, final BundleLoaderFactory initializer) {
    component.initializer = initializer;
  }
  public static void injectNetworkClient(SynchController component, final CommunicationHandler networkClient) {
    component.networkClient = networkClient;
  }
  public static void injectProtocolStore(SynchController component, final SettingsStore protocolStore) {
    component.protocolStore = protocolStore;
  }
  public static void injectSyncRunner(SynchController component, final ResponseProcessorFactory syncRunner) {
    component.syncRunner = syncRunner;
  }
  public static void injectStorage(SynchController component, final ClientStorage storage) {
    component.storage = storage;
  }
  public static void injectServiceHandler(SynchController component, final BinaryUploader serviceHandler) {
    component.serviceHandler = serviceHandler;
  }
}
