/*
 * Sets DataSaveReport's package-visible charCounter field, which putCharacterCount uses to measure
 * the saved file's length.
 */
package com.lanritec.mobile.offline.clientstore.transport.http;

import com.lanritec.mobile.offline.clientstore.errors.ClientStoreFiles;

public final class CharCounterInjector {

  public static void injectCharCounter(DataSaveReport dataSaveReport,
      ClientStoreFiles genericFiles) {
    dataSaveReport.charCounter = genericFiles;
  }
}
