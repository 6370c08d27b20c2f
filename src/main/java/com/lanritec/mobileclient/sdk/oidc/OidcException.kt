package com.lanritec.mobileclient.sdk.oidc

/**
 * An exception that can be thrown during the OIDC flow.
 */
sealed class OidcException private constructor(message: String) : Exception(message) {
    /** Exception thrown during the OIDC authorization step */
    class AuthorizationException(message: String) : OidcException(message)

    /** Exception thrown during a configuration issue (nothing runtime or data dependent) */
    class ConfigurationException(message: String) : OidcException(message)

    /** Exceptions thrown while doing a discovery. */
    class DiscoveryException(message: String) : OidcException(message)

    /** Exceptions thrown as a result of validation failures, unable to parse of data we got */
    class ValidationException(message: String) : OidcException(message)

    /** Exceptions thrown as a result of network errors */
    class NetworkException(message: String) : OidcException(message)

    /** Exception thrown if unable to parse some data that is expected */
    class ParseException(message: String) : OidcException(message)

    /** Exception thrown when the refresh token can no longer be used to get a new access token */
    object RefreshTokenFailedException : OidcException("refresh token failed")

    /** Exception thrown when the session has expired */
    object SessionExpiredException : OidcException("session expired")
}
