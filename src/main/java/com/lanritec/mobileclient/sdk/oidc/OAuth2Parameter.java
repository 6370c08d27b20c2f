/*
 * Parameter names for OAuth 2.0 and OpenID Connect requests, each constant holding the exact
 * string sent on the wire, which getParamName returns.
 */
package com.lanritec.mobileclient.sdk.oidc;

public enum OAuth2Parameter {
  GRANT_TYPE("grant_type"),
  CLIENT_ID("client_id"),
  CLIENT_SECRET("client_secret"),
  AUTHENTICATION_SERVICE("authentication_service"),
  SCOPE("scope"),
  USERNAME("username"),
  PASSWORD("password"),
  /**
   * The constant name differs from its wire name: the authorization code is sent as "code".
   */
  AUTHORIZATION_CODE("code"),
  RESPONSE_TYPE("response_type"),
  RESPONSE_MODE("response_mode"),
  CODE_CHALLENGE_METHOD("code_challenge_method"),
  CODE_CHALLENGE("code_challenge"),
  CODE_VERIFIER("code_verifier"),
  STATE("state"),
  REDIRECT_URI("redirect_uri"),
  REFRESH_TOKEN("refresh_token"),
  /**
   * The only camel-case name here, and not one of the standard OAuth 2.0 parameters.
   */
  CHANNEL_ID("mobileChannelId");

  private final String paramName;

  OAuth2Parameter(final String parameterName) {
    this.paramName = parameterName;
  }

  public final String getParamName() {
    return paramName;
  }
}
