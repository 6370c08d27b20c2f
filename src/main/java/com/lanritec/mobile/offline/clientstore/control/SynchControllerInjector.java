/*
 * Static setters, one for each of SynchController's six package-private collaborator fields,
 * letting an injection component assign them after construction.
 */
package com.lanritec.mobile.offline.clientstore.control;

import com.lanritec.mobile.offline.clientstore.control.bundling.BundleLoaderFactory;
import com.lanritec.mobile.offline.clientstore.control.response.ResponseProcessorFactory;
import com.lanritec.mobile.offline.clientstore.net.CommunicationHandler;
import com.lanritec.mobile.offline.clientstore.storage.ClientStorage;
import com.lanritec.mobile.offline.clientstore.storage.settings.SettingsStore;

public final class SynchControllerInjector {
  public static void injectBundleLoaderFactory(SynchController component, final BundleLoaderFactory bundleLoaderFactory) {
    component.bundleLoaderFactory = bundleLoaderFactory;
  }
  public static void injectCommunicationHandler(SynchController component, final CommunicationHandler communicationHandler) {
    component.communicationHandler = communicationHandler;
  }
  /**
   * settingsStore is read on every pass, for the file forwarding state, the request chunk count
   * and the protocol version.
   */
  public static void injectSettingsStore(SynchController component, final SettingsStore settingsStore) {
    component.settingsStore = settingsStore;
  }
  public static void injectResponseProcessorFactory(SynchController component, final ResponseProcessorFactory responseProcessorFactory) {
    component.responseProcessorFactory = responseProcessorFactory;
  }
  /**
   * storage must be set before start(), since loadClientId and every sync pass read it.
   */
  public static void injectStorage(SynchController component, final ClientStorage storage) {
    component.storage = storage;
  }
  /**
   * binaryUploader is also needed outside a sync run, by setHandler, cancelAll, setDataPath and
   * stop.
   */
  public static void injectBinaryUploader(SynchController component, final BinaryUploader binaryUploader) {
    component.binaryUploader = binaryUploader;
  }
}
