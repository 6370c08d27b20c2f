// Stand-in for the platform server (a test/host double, not the product): a minimal JSON reader and
// writer, and the encoder of the app's JavaScript bridge wire format (the grammar of MessageDecoder).
package server;

import java.util.*;

final class Json {
  private final String s;
  private int i;

  private Json(String s) { this.s = s; }

  /** JSON text to Map (keeps order), List, String, Long, Double, Boolean or null. */
  static Object parse(String text) {
    Json p = new Json(text);
    Object v = p.value();
    if (p.ws() != text.length()) throw p.err();
    return v;
  }

  @SuppressWarnings("unchecked")
  static Map<String, Object> obj(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }

  @SuppressWarnings("unchecked")
  static List<Object> list(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }

  static String str(Object o) { return o == null ? null : o instanceof Double && (Double) o % 1 == 0 ? String.valueOf(((Double) o).longValue()) : String.valueOf(o); }

  private IllegalArgumentException err() { return new IllegalArgumentException("bad JSON at " + i); }

  private int ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; return i; }

  private char next() { ws(); if (i >= s.length()) throw err(); return s.charAt(i++); }

  private Object value() {
    char c = next();
    if (c == '{' || c == '[') {
      Map<String, Object> m = new LinkedHashMap<>();
      List<Object> l = new ArrayList<>();
      char end = c == '{' ? '}' : ']';
      if (ws() < s.length() && s.charAt(i) == end) { i++; return c == '{' ? m : l; }
      do {
        if (c == '[') l.add(value());
        else {
          if (next() != '"') throw err();
          String k = string();
          if (next() != ':') throw err();
          m.put(k, value());
        }
      } while (next() == ',' || i-- < 0);
      if (next() != end) throw err();
      return c == '{' ? m : l;
    }
    if (c == '"') return string();
    i--;
    for (String w : new String[]{"true", "false", "null"})
      if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
    int st = i;
    while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
    String n = s.substring(st, i);
    try { return n.matches("-?\\d{1,18}") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n); } catch (NumberFormatException e) { throw err(); }
  }

  private String string() {
    StringBuilder b = new StringBuilder();
    for (char c; (c = s.charAt(i++)) != '"'; ) {
      if (c != '\\') { b.append(c); continue; }
      c = s.charAt(i++);
      // An unknown escape such as \q yields the bare character, where standard JSON rejects it.
      int k = "nrtbf".indexOf(c);
      if (c == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
      else b.append(k >= 0 ? "\n\r\t\b\f".charAt(k) : c);
    }
    return b.toString();
  }

  static String write(Object o) {
    if (o instanceof Map) {
      StringJoiner j = new StringJoiner(",", "{", "}");
      ((Map<?, ?>) o).forEach((k, v) -> j.add(write(String.valueOf(k)) + ":" + write(v)));
      return j.toString();
    }
    if (o instanceof List) {
      StringJoiner j = new StringJoiner(",", "[", "]");
      ((List<?>) o).forEach(v -> j.add(write(v)));
      return j.toString();
    }
    if (!(o instanceof String)) return o instanceof Double ? str(o) : String.valueOf(o);
    StringBuilder b = new StringBuilder("\"");
    for (char c : ((String) o).toCharArray())
      if (c == '"' || c == '\\') b.append('\\').append(c);
      else if (c < 0x20 || c == '<') b.append(String.format("\\u%04x", (int) c));
      else b.append(c);
    return b.append('"').toString();
  }

  /** The bridge wire format: n<number>, T F N (length)text [values] {key:value...}. */
  static String bridge(Object o) {
    StringBuilder b = new StringBuilder();
    if (o instanceof Map) ((Map<?, ?>) o).forEach((k, v) -> b.append(k).append(':').append(bridge(v)));
    else if (o instanceof List) ((List<?>) o).forEach(v -> b.append(bridge(v)));
    else if (o instanceof String) return "(" + ((String) o).length() + ")" + o;
    else if (o instanceof Number) return "n" + str(o) + ",";
    else return o instanceof Boolean ? ((Boolean) o ? "T" : "F") : "N";
    return o instanceof Map ? "{" + b + "}" : "[" + b + "]";
  }
}
