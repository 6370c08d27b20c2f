/*
 * Callback handed the new NetworkStatus whenever the connectivity status changes.
 */
package com.lanritec.mobileclient.sdk.network;

public interface NetworkStatusListener {

  void onStatusChanged(NetworkStatus networkStatus);
}
