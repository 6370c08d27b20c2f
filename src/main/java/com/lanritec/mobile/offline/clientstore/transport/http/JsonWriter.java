/*
 * Writes each text fragment to an okio sink as UTF-8, optionally URL-encoding it first;
 * JsonPayload.writeJson sends one token per call.
 */
package com.lanritec.mobile.offline.clientstore.transport.http;

import java.net.URLEncoder;

public class JsonWriter {

  private okio.BufferedSink sink;
  private boolean urlEncode;

  public JsonWriter(okio.BufferedSink sink, boolean urlEncode) {
    this.sink = sink;
    this.urlEncode = urlEncode;
  }

  public void write(String str) {
    try {
      okio.BufferedSink out = sink;
      if (urlEncode) {
        // Each fragment is encoded on its own, e.g. "{" becomes %7B and a space becomes +.
        str = URLEncoder.encode(str, "UTF-8");
      }
      out.writeUtf8(str);
    } catch (Throwable t) {
      // Sink IOExceptions escape unchanged though write declares none.
      throw sneakyThrow(t);
    }
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
