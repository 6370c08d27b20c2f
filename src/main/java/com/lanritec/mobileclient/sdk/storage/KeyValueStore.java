/*
 * Minimal string-to-string storage: read, write or delete one key, or wipe all entries.
 */
package com.lanritec.mobileclient.sdk.storage;

public interface KeyValueStore {

  String get(String key);

  void put(String key, String value);

  void remove(String key);

  void clear();
}
