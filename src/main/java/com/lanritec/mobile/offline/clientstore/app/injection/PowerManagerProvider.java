package com.lanritec.mobile.offline.clientstore.app.injection;

import android.os.PowerManager;

/**
 * Static-only access to the module's PowerManager, passed through d.a.b_2.b.
 */
public final class PowerManagerProvider implements e.a.a {

  public static PowerManager provide(ClientStoreModule module) {
    return d.a.b_2.b(module.providePowerManager());
  }
}
