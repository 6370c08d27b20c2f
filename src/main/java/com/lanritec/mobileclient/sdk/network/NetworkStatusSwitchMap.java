/*
 * Table giving each NetworkStatus a case number by its ordinal: ONLINE is 1 and OFFLINE is 2.
 */
package com.lanritec.mobileclient.sdk.network;

public final class NetworkStatusSwitchMap {
  /**
   * Sized by values().length, so a constant added later reads 0 until it is assigned below.
   */
  public static final int[] $SwitchMap$com$pega$mobileclient$sdk$network$NetworkStatus =
      new int[NetworkStatus.values().length];

  static {
    $SwitchMap$com$pega$mobileclient$sdk$network$NetworkStatus[NetworkStatus.ONLINE.ordinal()] = 1;
    $SwitchMap$com$pega$mobileclient$sdk$network$NetworkStatus[NetworkStatus.OFFLINE.ordinal()] = 2;
  }
}
