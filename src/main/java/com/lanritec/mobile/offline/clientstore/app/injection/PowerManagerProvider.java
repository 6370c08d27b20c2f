package com.lanritec.mobile.offline.clientstore.app.injection;

import android.os.PowerManager;

/**
 * Static-only access to the module's PowerManager, passed through Preconditions.checkNotNullFromProvides.
 */
public final class PowerManagerProvider {

  public static PowerManager provide(ClientStoreModule module) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(module.providePowerManager());
  }
}
