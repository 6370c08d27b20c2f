package com.lanritec.mobile.offline.clientstore.transport.http;

import java.net.URLEncoder;

public class JsonWriter {

  private h.g_2 sink;
  private boolean urlEncode;

  public JsonWriter(h.g_2 sink, boolean urlEncode) {
    this.sink = sink;
    this.urlEncode = urlEncode;
  }

  /**
   * With urlEncode, each fragment is encoded on its own using UTF-8, so braces and quotes are
   * encoded too.
   */
  public void write(String str) {
    try {
      h.g_2 out = sink;
      if (urlEncode) {
        str = URLEncoder.encode(str, "UTF-8");
      }
      out.E0(str);
    } catch (Throwable t) {
      // Rethrows checked I/O or encoding errors without declaring them on write.
      throw sneakyThrow(t);
    }
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
