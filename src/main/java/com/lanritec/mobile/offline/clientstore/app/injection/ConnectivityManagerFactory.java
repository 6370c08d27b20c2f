/*
 * Fetches the ConnectivityManager from the module with a non-null check, holding no instance, so
 * every call reaches the module.
 */
package com.lanritec.mobile.offline.clientstore.app.injection;

import android.net.ConnectivityManager;

public final class ConnectivityManagerFactory {
  public static ConnectivityManager provide(ClientStoreModule component) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(component.provideConnectivityManager());
  }
}
