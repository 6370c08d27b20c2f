/*
 * Static injection setter that assigns a PowerManager to WakeLockManager's package-private
 * powerManager field.
 */
package com.lanritec.mobile.offline.clientstore.control;

import android.os.PowerManager;

public final class PowerManagerInjector {
  public static void injectPowerManager(WakeLockManager component, final PowerManager powerManager) {
    component.powerManager = powerManager;
  }
}
