/*
 * Self-writing payload fragment; the escape defaults delegate to JsonEscaper and can be
 * overridden.
 */
package com.lanritec.mobile.offline.clientstore.transport.http;

public interface JsonValue {

  default void escapeChar(char c, StringBuilder sb) {
    JsonEscaper.escapeChar(this, c, sb);
  }

  void write(JsonWriter writer);

  default String escape(String str) {
    return JsonEscaper.escape(this, str);
  }
}
