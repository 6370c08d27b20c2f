package com.lanritec.mobile.offline.clientstore.transport.http;

import com.lanritec.mobileclient.sdk.log.Logger;

import g.c0;
import g.d0;
import g.e0;
import g.x;
import g.y;

import h.n;
import h.r;

/**
 * OkHttp-style interceptor that gzips request bodies unless Content-Encoding is already gzip.
 */
public class GzipInterceptor implements x {

  private static final String logTag = "f";

  // Wraps a request body and gzips it while writing; the compressed length is unknown.
  private static class GzipRequestBody extends d0 {

    private final d0 delegate;

    GzipRequestBody(d0 delegate) {
      this.delegate = delegate;
    }

    /**
     * Returns -1 because the compressed size is not known before writing.
     */
    @Override
    public long a() {
      return -1;
    }

    @Override
    public y b() {
      return this.delegate.b();
    }

    @Override
    public void e(h.g_2 sink) {
      // Closing in finally flushes the gzip trailer; without it the body is truncated.
      h.g_2 gzipSink = r.c(new n(sink));
      try {
        this.delegate.e(gzipSink);
      } finally {
        gzipSink.close();
      }
    }
  }

  /**
   * Only an existing Content-Encoding of exactly "gzip" skips compression, and that skip is
   * logged.
   */
  private boolean needsGzip(c0 request) {
    if ("gzip".equals(request.d("Content-Encoding"))) {
      StringBuilder sb = new StringBuilder();
      sb.append("Request to ");
      sb.append(request.j().toString());
      sb.append(" will not be intercepted because it is already gziped.");
      Logger.debug(logTag, sb.toString());
      return false;
    }
    return true;
  }

  @Override
  public e0 a(x.a chain) {
    c0 request = chain.b();
    // Adds the Content-Encoding header and keeps the method while swapping in the compressing
    // body.
    return !needsGzip(request)
        ? chain.a(request) :
        chain.a(request.i().f("Content-Encoding", "gzip").h(request.h(),
            new GzipRequestBody(request.a())).b());
  }
}
