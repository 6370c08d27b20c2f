package com.lanritec.mobileclient.sdk.oidc;

import f.c0.c.l;
import f.w;

/**
 * Reports how an authentication attempt ended; each callback gets a boolean result function.
 */
public interface AuthResultCallback {

  void onSuccess(AuthenticationSession authSession, UserInfo userInfo,
                 l<? super Boolean, w> resultFunc);

  void onError(AuthenticationSession authSession, Throwable t,
               l<? super Boolean, w> resultFunc);
}
