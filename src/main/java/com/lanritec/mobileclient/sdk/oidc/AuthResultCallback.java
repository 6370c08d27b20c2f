/*
 * Authentication outcome callback: success passes the session and user info, error passes the
 * session and a throwable, and each also gets a resultFunc taking a Boolean.
 */
package com.lanritec.mobileclient.sdk.oidc;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface AuthResultCallback {

  void onSuccess(AuthenticationSession authSession, UserInfo userInfo,
                 Function1<? super Boolean, Unit> resultFunc);

  void onError(AuthenticationSession authSession, Throwable t,
               Function1<? super Boolean, Unit> resultFunc);
}
