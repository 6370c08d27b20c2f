package com.lanritec.mobile.offline.clientstore.app.injection;

/**
 * Static-only access to the module's androidx.work.v, passed through d.a.b_2.b.
 */
public final class WorkManagerProvider implements e.a.a {

  public static androidx.work.v provide(ClientStoreModule module) {
    return d.a.b_2.b(module.provideWorkManager());
  }
}
