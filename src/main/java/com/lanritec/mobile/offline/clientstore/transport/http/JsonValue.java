package com.lanritec.mobile.offline.clientstore.transport.http;

/**
 * A value that writes its own JSON, so JsonPayload can embed it without quoting it.
 */
public interface JsonValue {

  void appendEscapedChar(char c, StringBuilder sb);

  void writeJson(JsonWriter writer);

  String quote(String str);
}
