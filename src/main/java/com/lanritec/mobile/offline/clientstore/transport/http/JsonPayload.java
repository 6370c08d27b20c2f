/*
 * Base for request payloads: subclasses fill the protected values map, and writeJson serializes it
 * as one flat JSON object through a JsonWriter. getSource and getVersion read the synchronization
 * id and timestamp from the shared TransferInfo.
 */
package com.lanritec.mobile.offline.clientstore.transport.http;

import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.TransferInfo;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class JsonPayload {

  protected TransferInfo data;
  private boolean enabled;
  private boolean gzip;
  private String name;
  /**
   * Insertion order is output order; putting an existing key again replaces its value but keeps
   * its first position.
   */
  protected Map<String, Object> values = new LinkedHashMap<>();

  public JsonPayload(TransferInfo transferInfo, String str, boolean enabled, boolean gzip) {
    data = transferInfo;
    name = str;
    this.enabled = enabled;
    this.gzip = gzip;
  }

  public String getName() {
    return name;
  }

  public String getSource() {
    return data.getSynchronizationId();
  }

  public long getVersion() {
    return data.getSynchronizationTimestamp();
  }

  public boolean isEnabled() {
    return enabled;
  }

  public boolean isGzip() {
    return gzip;
  }

  public void writeJson(JsonWriter writer) {
    writer.write("{");
    boolean needsComma = false;
    for (Map.Entry<String, Object> entry : values.entrySet()) {
      if (needsComma) {
        writer.write(",");
      }
      needsComma = true;
      writer.write("\"");
      // Keys are written unescaped, so they must be plain JSON-safe text.
      writer.write(entry.getKey());
      writer.write("\":");
      Object value = entry.getValue();
      if (value == null) {
        writer.write("null");
      } else if (value instanceof String) {
        writer.write("\"");
        writer.write((String) value);
        writer.write("\"");
      } else if ((value instanceof Long) || (value instanceof Integer) || (value instanceof Boolean)) {
        // Numbers and booleans go out unquoted, e.g. Long 1500 as 1500.
        writer.write(value.toString());
      } else if (value instanceof JsonValue) {
        ((JsonValue) value).write(writer);
      } else {
        // Other objects, such as org.json arrays, print through toString.
        writer.write(value.toString());
      }
    }
    writer.write("}");
  }
}
