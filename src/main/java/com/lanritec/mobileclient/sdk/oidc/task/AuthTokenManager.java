/*
 * Keeps the OIDC token, JWT bearer token, user info and ROPC credentials in static fields,
 * mirrored as JSON in secure storage under the AUTHENTICATION name. A static block reloads all
 * four from storage when the class loads, going through the setters, so non-null values are
 * written back. Setters change memory first and persist only non-null values; clear() nulls all
 * four and wipes storage. getAccessToken chooses which token to read from the current JWT bearer
 * configuration.
 */
package com.lanritec.mobileclient.sdk.oidc.task;

import com.lanritec.mobileclient.sdk.PegaCoreHolder;
import com.lanritec.mobileclient.sdk.oidc.OidcConfig;
import com.lanritec.mobileclient.sdk.oidc.OidcUtils;
import com.lanritec.mobileclient.sdk.oidc.response.OperatorCredentials;
import com.lanritec.mobileclient.sdk.oidc.response.TokenResponse;
import com.lanritec.mobileclient.sdk.oidc.response.UserInfoResponse;
import com.lanritec.mobileclient.sdk.storage.SecureStorage;

public final class AuthTokenManager {

  /**
   * Declared before storage; the static block, which needs both, runs only after each has been
   * initialized.
   */
  public static final AuthTokenManager INSTANCE = new AuthTokenManager();
  private static final SecureStorage storage =
      new SecureStorage(splitties.init.AppCtxKt.getAppCtx(), "AUTHENTICATION");
  private static TokenResponse oidcToken;
  private static TokenResponse jwtBearerToken;
  private static UserInfoResponse userInfo;
  private static OperatorCredentials ropcCredentials;

  // Restores the persisted authentication state.
  static {
    TokenResponse.Companion parser = TokenResponse.Companion;
    // Each setter call here also rewrites the parsed value back to storage when it is non-null.
    INSTANCE.setOidcToken(parser.parse(storage.get("oidc_token")));
    INSTANCE.setJwtBearerToken(parser.parse(storage.get("jwt_bearer_token")));
    INSTANCE.setUserInfo(UserInfoResponse.Companion.parse(storage.get("user_info")));
    INSTANCE.setRopcCredentials(OperatorCredentials.Companion.parse(storage.get("ropc_credentials")));
  }

  private AuthTokenManager() {
  }

  /**
   * The setters skip storage for null, so storage.clear() is what actually deletes the persisted
   * entries.
   */
  public final void clear() {
    setOidcToken(null);
    setJwtBearerToken(null);
    setUserInfo((UserInfoResponse) null);
    setRopcCredentials(null);
    storage.clear();
  }

  // Uses the JWT bearer token when a JWT bearer client is configured.
  public final String getAccessToken() {
    // The configuration is read on every call, so a change to the JWT bearer setup switches the
    // token returned.
    OidcConfig oidcConfig = PegaCoreHolder.getPegaCore().getOidcSession().getConfiguration();
    // Example: with a JWT bearer client id set and jwtBearerToken null, this returns null even if
    // oidcToken exists; without that client id, it returns oidcToken's access token or null.
    return (OidcUtils.hasClientId(oidcConfig.getJwtBearer())) ? jwtBearerToken != null ?
        jwtBearerToken.getAccessToken() : null :
        oidcToken != null ? oidcToken.getAccessToken() : null;
  }

  public final TokenResponse getJwtBearerToken() {
    return jwtBearerToken;
  }

  public final TokenResponse getOidcToken() {
    return oidcToken;
  }

  public final OperatorCredentials getRopcCredentials() {
    return ropcCredentials;
  }

  public final UserInfoResponse getUserInfo() {
    return userInfo;
  }

  public final void setJwtBearerToken(final TokenResponse jwtBearerToken) {
    AuthTokenManager.jwtBearerToken = jwtBearerToken;
    // Passing null updates only memory; the JSON stored earlier stays until clear() runs.
    if (jwtBearerToken != null) {
      storage.put("jwt_bearer_token", jwtBearerToken.toJson());
    }
  }

  public final void setOidcToken(final TokenResponse oidcToken) {
    AuthTokenManager.oidcToken = oidcToken;
    if (oidcToken != null) {
      storage.put("oidc_token", oidcToken.toJson());
    }
  }


  public final void setRopcCredentials(final OperatorCredentials ropcCredentials) {
    AuthTokenManager.ropcCredentials = ropcCredentials;
    if (ropcCredentials != null) {
      storage.put("ropc_credentials", ropcCredentials.toJson());
    }
  }

  public final void setUserInfo(final UserInfoResponse userInfo) {
    AuthTokenManager.userInfo = userInfo;
    if (userInfo != null) {
      // User info is serialized with toJsonString, while the other three values use toJson.
      storage.put("user_info", userInfo.toJsonString());
    }
  }
}
