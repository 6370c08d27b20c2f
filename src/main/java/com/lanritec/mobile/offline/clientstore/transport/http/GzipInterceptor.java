/*
 * Compresses outgoing request bodies for OkHttp. intercept passes through requests that have no
 * body or are already marked gzip. Otherwise it rebuilds the request with Content-Encoding gzip
 * and a GzipRequestBody around the original body, which is compressed while OkHttp writes it.
 */
package com.lanritec.mobile.offline.clientstore.transport.http;

import com.lanritec.mobileclient.sdk.log.Logger;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Interceptor;
import okhttp3.MediaType;

import okio.GzipSink;
import okio.Okio;

public class GzipInterceptor implements Interceptor {

  private static final String logTag = "f";

  // Wraps a request body and gzips it while writing; the compressed length is unknown.
  private static class GzipRequestBody extends RequestBody {

    private final RequestBody delegate;

    GzipRequestBody(RequestBody delegate) {
      this.delegate = delegate;
    }

    @Override
    public long contentLength() {
      // -1 tells OkHttp the length is unknown, since it depends on the compression result.
      return -1;
    }

    @Override
    public MediaType contentType() {
      return this.delegate.contentType();
    }

    @Override
    public void writeTo(okio.BufferedSink sink) throws java.io.IOException {
      okio.BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
      try {
        this.delegate.writeTo(gzipSink);
      } finally {
        // Closing in finally writes the gzip trailer and flushes the compressed bytes, even if the
        // delegate throws.
        gzipSink.close();
      }
    }
  }

  private boolean needsGzip(Request request) {
    // Only the exact value "gzip" skips compression; any other existing Content-Encoding is
    // replaced with gzip by the header call in intercept.
    if ("gzip".equals(request.header("Content-Encoding"))) {
      StringBuilder sb = new StringBuilder();
      sb.append("Request to ");
      sb.append(request.url().toString());
      sb.append(" will not be intercepted because it is already gziped.");
      Logger.debug(logTag, sb.toString());
      return false;
    }
    return true;
  }

  @Override
  public Response intercept(Interceptor.Chain chain) throws java.io.IOException {
    Request request = chain.request();
    return request.body() == null || !needsGzip(request)
        ? chain.proceed(request) :
        chain.proceed(request.newBuilder().header("Content-Encoding", "gzip").method(request.method(),
            new GzipRequestBody(request.body())).build());
  }
}
