/*
 * The two connectivity states that a NetworkStatusListener receives.
 */
package com.lanritec.mobileclient.sdk.network;

public enum NetworkStatus {
  ONLINE,
  OFFLINE,
}
