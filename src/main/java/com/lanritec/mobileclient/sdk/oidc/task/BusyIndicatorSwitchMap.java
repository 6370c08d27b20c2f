/*
 * Table giving each SessionTaskWatchdog.BusyIndicator a case number by its ordinal: AUTHENTICATING
 * is 1, REFRESHING is 2 and IDLE is 3.
 */
package com.lanritec.mobileclient.sdk.oidc.task;

public final class BusyIndicatorSwitchMap {
  /**
   * Length follows values().length; any BusyIndicator constant not assigned below keeps the value
   * 0.
   */
  public static final int[] $SwitchMap$com$pega$mobileclient$sdk$oidc$task$SessionTaskWatchdog$BusyIndicator =
      new int[SessionTaskWatchdog.BusyIndicator.values().length];

  static {
    $SwitchMap$com$pega$mobileclient$sdk$oidc$task$SessionTaskWatchdog$BusyIndicator[
        SessionTaskWatchdog.BusyIndicator.AUTHENTICATING.ordinal()] = 1;
    $SwitchMap$com$pega$mobileclient$sdk$oidc$task$SessionTaskWatchdog$BusyIndicator[
        SessionTaskWatchdog.BusyIndicator.REFRESHING.ordinal()] = 2;
    $SwitchMap$com$pega$mobileclient$sdk$oidc$task$SessionTaskWatchdog$BusyIndicator[
        SessionTaskWatchdog.BusyIndicator.IDLE.ordinal()] = 3;
  }
}
