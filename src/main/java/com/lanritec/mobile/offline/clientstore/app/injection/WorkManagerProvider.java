package com.lanritec.mobile.offline.clientstore.app.injection;

/**
 * Static-only access to the module's androidx.work.WorkManager, passed through Preconditions.checkNotNullFromProvides.
 */
public final class WorkManagerProvider {

  public static androidx.work.WorkManager provide(ClientStoreModule module) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(module.provideWorkManager());
  }
}
