/*
 * escape quotes a string and sends each char through the JsonValue's escapeChar, whose default
 * calls back into the static escapeChar, so an implementation can override escaping per character.
 */
package com.lanritec.mobile.offline.clientstore.transport.http;

// Escapes characters for JSON string literals.
public final class JsonEscaper {

  public static String escape(JsonValue value, String str) {
    StringBuilder sb = new StringBuilder();
    sb.append("\"");
    int length = str.length();
    for (int i = 0; i < length; i++) {
      char charAt = str.charAt(i);
      value.escapeChar(charAt, sb);
    }
    sb.append("\"");
    return sb.toString();
  }

  public static void escapeChar(JsonValue value, char c, StringBuilder sb) {
    String str;
    switch (c) {
      case '\b':
        str = "\\b";
        sb.append(str);
        return;
      case '\t':
        str = "\\t";
        sb.append(str);
        return;
      case '\n':
        str = "\\n";
        sb.append(str);
        return;
      case '\f':
        str = "\\f";
        sb.append(str);
        return;
      case '\r':
        str = "\\r";
        sb.append(str);
        return;
      default:
        // Quote, backslash and slash get a backslash prefix, so a/b becomes a\/b.
        if (!(c == '/' || c == '\\' || c == '\"')) {
          sb.append(c <= '\u001f' ? String.format("\\u%04x", new Object[]{Integer.valueOf(c)}) : Character.valueOf(c));
          return;
        }
        sb.append('\\');
        sb.append(c);
        return;
    }
  }
}
