/*
 * Sends the SDK's OIDC-related HTTP calls over a caller-supplied OkHttpClient: token grants
 * (authorization code, client credentials, password, refresh, JWT bearer), operator generation,
 * user info and token revocation. Each fetching function takes its endpoint from OidcConfig,
 * throws AuthorizationException when it is null, builds a request object and executes it. It reads
 * the body on Dispatchers.IO and parses it with the result type's companion parser. Failures are
 * folded into OidcException subtypes with one shared mapping. The two revoke functions log request
 * failures instead of throwing them. The functions share no state, so calls are independent of
 * each other.
 */
package com.lanritec.mobileclient.sdk.oidc.request

import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.oidc.OidcConfig
import com.lanritec.mobileclient.sdk.oidc.OidcException
import com.lanritec.mobileclient.sdk.oidc.response.OperatorCredentials
import com.lanritec.mobileclient.sdk.oidc.response.TokenResponse
import com.lanritec.mobileclient.sdk.oidc.response.UserInfoResponse
import com.lanritec.mobileclient.sdk.utils.AuthErrorHeader
import com.lanritec.mobileclient.sdk.utils.color.await
import com.lanritec.mobileclient.sdk.utils.color.awaitResponse
import okhttp3.OkHttpClient
import javax.net.ssl.SSLException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Call to validate token and get access token and id token tokens
 * sends request to token server based on oidc config
 * returns TokenResponse, otherwise throws exception
 */
@Throws(OidcException::class)
internal suspend fun callForAccessToken(
    httpClient: OkHttpClient,
    configuration: OidcConfig,
    code: String,
    codeVerifier: String
): TokenResponse {
    // The endpoint is resolved before the try block, so a missing token URL fails with
    // AuthorizationException before any request is built or sent.
    val endpoint = configuration.tokenUrl
        ?: throw OidcException.AuthorizationException("Missing OIDC token endpoint")
    val request = AuthorizationCodeTokenRequest(
        url = endpoint,
        clientID = configuration.clientId,
        clientSecret = configuration.clientSecret,
        code = code,
        codeVerifier = codeVerifier,
        redirectUri = configuration.redirectUri
    ).build()

    // The TokenResponse companion acts as the parser. If parse returns null, the
    // IllegalStateException below is caught by the generic handler and surfaces as
    // ValidationException("Request failed: Cannot parse response").
    val responseParser = TokenResponse

    // The catch order matters. OidcException must be caught before Exception so that the
    // NetworkException or ValidationException thrown for an error response keeps its type and
    // message instead of being rewrapped as "Request failed: ...".
    return try {
        // The response object is queried for isSuccessful, header and bodyString below. Exceptions
        // thrown while executing the call fall into the catch clauses of this try.
        val call = httpClient.newCall(request).awaitResponse()
        // Declaring the var outside the block works because withContext promises to run its block
        // exactly once in place, so the compiler treats responseStr as assigned after it.
        var responseStr: String

        // The body read runs on Dispatchers.IO so any blocking I/O in bodyString stays off the
        // caller's dispatcher. It happens before the success check so that error messages can
        // include the body.
        withContext(Dispatchers.IO) {
            responseStr = call.bodyString()
        }

        // On success, the parsed object is the value of the whole try expression and thus the
        // function's result.
        if (call.isSuccessful)
            responseParser.parse(responseStr)
                ?: throw IllegalStateException("Cannot parse response")
        else {
            // The message embeds the response's toString and the raw body. For example, a 400
            // response carrying the auth error header value "invalid_request" becomes a
            // NetworkException with this text.
            val message = "Authentication failed.\n${call}. \nResponse body: $responseStr."
            // The header value is compared by exact string equality. If the header is absent, the
            // value is null, matches neither string and leads to ValidationException.
            if (call.header(AuthErrorHeader.authErrorHeaderName()) == "invalid_request"
                || call.header(AuthErrorHeader.authErrorHeaderName())
                == "insufficient_permissions"
            ) {
                throw OidcException.NetworkException(message)
            } else {
                throw OidcException.ValidationException(message)
            }
        }
    } catch (e: SSLException) {
        // TLS failures while executing the call or reading the body are reported as
        // DiscoveryException, with the SSL message appended.
        throw OidcException.DiscoveryException("Cannot establish secure connection: ${e.message}")
    } catch (e: OidcException) {
        // rethrow Oidc exceptions
        throw e
    } catch (e: CancellationException) {
        // CancellationException is rethrown before the generic Exception clause, which would
        // otherwise turn coroutine cancellation into a ValidationException.
        throw e
    } catch (e: Exception) {
        // Map other exceptions to ValidationException
        throw OidcException.ValidationException("Request failed: ${e.message}")
    }
}

/**
 * Call for client credentials request
 * sends request to token server based on oidc config
 * returns TokenResponse, otherwise throws exception
 */
@Throws(OidcException::class)
internal suspend fun callForClientCredentialsAccessToken(
    httpClient: OkHttpClient,
    configuration: OidcConfig
): TokenResponse {
    // Same missing-endpoint rule as the authorization code flow, only with a different message.
    val endpoint = configuration.tokenUrl
        ?: throw OidcException.AuthorizationException("Missing Client Credentials token endpoint")
    // This grant sends only the client's own credentials, with no user code or user secret.
    val request = ClientCredentialsRequest(
        url = endpoint,
        clientId = configuration.clientId,
        clientSecret = configuration.clientSecret
    ).build()

    val responseParser = TokenResponse

    // The response and error handling match callForAccessToken step for step, including the
    // header-based choice between NetworkException and ValidationException.
    return try {
        val call = httpClient.newCall(request).awaitResponse()
        var responseStr: String

        withContext(Dispatchers.IO) {
            responseStr = call.bodyString()
        }

        if (call.isSuccessful)
            responseParser.parse(responseStr)
                ?: throw IllegalStateException("Cannot parse response")
        else {
            val message = "Authentication failed.\n${call}. \nResponse body: $responseStr."
            if (call.header(AuthErrorHeader.authErrorHeaderName())
                == "invalid_request"
                || call.header(AuthErrorHeader.authErrorHeaderName())
                == "insufficient_permissions"
            ) {
                throw OidcException.NetworkException(message)
            } else {
                throw OidcException.ValidationException(message)
            }
        }
    } catch (e: SSLException) {
        throw OidcException.DiscoveryException("Cannot establish secure connection: ${e.message}")
    } catch (e: OidcException) {
        // rethrow Oidc exceptions
        throw e
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Map other exceptions to ValidationException
        throw OidcException.ValidationException("Request failed: ${e.message}")
    }
}

/**
 * Call for Password Grant Flow
 * sends request to token server based on oidc config
 * returns TokenResponse, otherwise throws exception
 */
@Throws(OidcException::class)
internal suspend fun callForROPCAccessToken(
    httpClient: OkHttpClient,
    configuration: OidcConfig,
    username: String,
    password: String
): TokenResponse {
    // All three checks run before the try block, so their AuthorizationExceptions reach the caller
    // directly and no request is sent.
    val endpoint = configuration.tokenUrl
        ?: throw OidcException.AuthorizationException("Missing ROPC token endpoint")

    // Only an empty string is rejected. Whitespace-only values pass and are sent to the server.
    if (username.isEmpty()) {
        throw OidcException.AuthorizationException("username cannot be empty")
    }

    if (password.isEmpty()) {
        throw OidcException.AuthorizationException("password cannot be empty")
    }

    // The user's credentials go into the form built by PasswordTokenRequest together with the
    // client id and secret.
    val request = PasswordTokenRequest(
        url = endpoint,
        clientId = configuration.clientId,
        clientSecret = configuration.clientSecret,
        username = username,
        password = password
    ).build()

    val responseParser = TokenResponse

    // Server-side rejection of the credentials follows the shared mapping: NetworkException for
    // the two listed header values and ValidationException otherwise.
    return try {
        val call = httpClient.newCall(request).awaitResponse()
        var responseStr: String

        withContext(Dispatchers.IO) {
            responseStr = call.bodyString()
        }

        if (call.isSuccessful)
            responseParser.parse(responseStr)
                ?: throw IllegalStateException("Cannot parse response")
        else {
            val message = "Authentication failed.\n${call}. \nResponse body: $responseStr."
            if (call.header(AuthErrorHeader.authErrorHeaderName())  == "invalid_request"
                || call.header(AuthErrorHeader.authErrorHeaderName())  == "insufficient_permissions"
            ) {
                throw OidcException.NetworkException(message)
            } else {
                throw OidcException.ValidationException(message)
            }
        }
    } catch (e: SSLException) {
        throw OidcException.DiscoveryException("Cannot establish secure connection: ${e.message}")
    } catch (e: OidcException) {
        // rethrow Oidc exceptions
        throw e
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Map other exceptions to ValidationException
        throw OidcException.ValidationException("Request failed: ${e.message}")
    }
}


/**
 * Call for refresh token grant request
 * sends request to token server based on oidc config
 * returns TokenResponse, otherwise throws exception
 */
@Throws(OidcException::class)
internal suspend fun callForRefreshToken(
    httpClient: OkHttpClient,
    configuration: OidcConfig,
    refreshToken: String
): TokenResponse {
    val endpoint = configuration.tokenUrl
        ?: throw OidcException.AuthorizationException("Missing token endpoint")
    // Unlike the other grants, the refresh request also carries configuration.scope.
    val request = RefreshTokenRequest(
        url = endpoint,
        clientID = configuration.clientId,
        clientSecret = configuration.clientSecret,
        refreshToken = refreshToken,
        scope = configuration.scope
    ).build()

    val responseParser = TokenResponse

    // A refresh failure is thrown rather than returned, so callers must catch OidcException to
    // tell a rejected refresh token apart from a successful response.
    return try {
        val call = httpClient.newCall(request).awaitResponse()
        var responseStr: String

        withContext(Dispatchers.IO) {
            responseStr = call.bodyString()
        }

        if (call.isSuccessful)
            responseParser.parse(responseStr)
                ?: throw IllegalStateException("Cannot parse response")
        else {
            val message = "Authentication failed.\n${call}. \nResponse body: $responseStr."
            if (call.header(AuthErrorHeader.authErrorHeaderName()) == "invalid_request"
                || call.header(AuthErrorHeader.authErrorHeaderName())
                == "insufficient_permissions"
            ) {
                throw OidcException.NetworkException(message)
            } else {
                throw OidcException.ValidationException(message)
            }
        }
    } catch (e: SSLException) {
        throw OidcException.DiscoveryException("Cannot establish secure connection: ${e.message}")
    } catch (e: OidcException) {
        // rethrow Oidc exceptions
        throw e
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Map other exceptions to ValidationException
        throw OidcException.ValidationException("Request failed: ${e.message}")
    }
}

/**
 * Call for operator generation request
 * sends request to the operator endpoint based on oidc config
 * returns OperatorCredentials, otherwise throws exception
 */
@Throws(OidcException::class)
internal suspend fun callForGenerateOperator(
    httpClient: OkHttpClient,
    configuration: OidcConfig,
    accessToken: String,
    idToken: String,
): OperatorCredentials {
    // Uses operatorUrl rather than the token URL. As with the other endpoints, a null value throws
    // before anything else.
    val endpoint = configuration.operatorUrl
        ?: throw OidcException.AuthorizationException("Missing generate operator endpoint")

    // Both tokens must be non-empty before the request is built. These checks run outside the try
    // block, so they throw AuthorizationException directly.
    if (accessToken.isEmpty()) {
        throw OidcException.AuthorizationException("access token cannot be empty")
    }

    if (idToken.isEmpty()) {
        throw OidcException.AuthorizationException("channel id token cannot be empty")
    }

    // The id token is passed to ChannelRequest as its channelId, together with the access token.
    val request = ChannelRequest(
        url = endpoint,
        accessToken = accessToken,
        channelId = idToken
    ).build()

    // The OperatorCredentials companion parses the success body. A null result maps to
    // ValidationException through the generic catch clause.
    val responseParser = OperatorCredentials

    // Error responses from the operator endpoint are classified by the same auth error header
    // values as the token calls.
    return try {
        val call = httpClient.newCall(request).awaitResponse()
        var responseStr: String

        withContext(Dispatchers.IO) {
            responseStr = call.bodyString()
        }

        if (call.isSuccessful)
            responseParser.parse(responseStr)
                ?: throw IllegalStateException("Cannot parse response")
        else {
            val message = "Authentication failed.\n${call}. \nResponse body: $responseStr."
            if (call.header(AuthErrorHeader.authErrorHeaderName())
                == "invalid_request"
                || call.header(AuthErrorHeader.authErrorHeaderName())
                == "insufficient_permissions"
            ) {
                throw OidcException.NetworkException(message)
            } else {
                throw OidcException.ValidationException(message)
            }
        }
    } catch (e: SSLException) {
        throw OidcException.DiscoveryException("Cannot establish secure connection: ${e.message}")
    } catch (e: OidcException) {
        // rethrow Oidc exceptions
        throw e
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Map other exceptions to ValidationException
        throw OidcException.ValidationException("Request failed: ${e.message}")
    }
}

/**
 * Call for user info request
 * sends request to the user info endpoint
 * returns UserInfoResponse, otherwise throws exception
 */
@Throws(OidcException::class)
internal suspend fun callForUserInfo(
    httpClient: OkHttpClient,
    configuration: OidcConfig,
    operatorId: String,
    accessToken: String,
): UserInfoResponse {
    // Only the endpoint is checked up front here. operatorId and accessToken are passed to
    // ChannelJsonRequest as given.
    val endpoint = configuration.userInfoUrl
        ?: throw OidcException.AuthorizationException("Missing user info endpoint")

    val request = ChannelJsonRequest(
        url = endpoint,
        channelId = operatorId,
        accessToken = accessToken
    ).build()

    // The UserInfoResponse companion parses the body of a successful reply.
    val responseParser = UserInfoResponse

    // The response handling is the same as in the other fetching functions, so a failed user info
    // call also surfaces as NetworkException, ValidationException or DiscoveryException.
    return try {
        val call = httpClient.newCall(request).awaitResponse()
        var responseStr: String

        withContext(Dispatchers.IO) {
            responseStr = call.bodyString()
        }

        if (call.isSuccessful)
            responseParser.parse(responseStr)
                ?: throw IllegalStateException("Cannot parse response")
        else {
            val message = "Authentication failed.\n${call}. \nResponse body: $responseStr."
            if (call.header(AuthErrorHeader.authErrorHeaderName()) == "invalid_request" ||
                call.header(AuthErrorHeader.authErrorHeaderName())
                == "insufficient_permissions"
            ) {
                throw OidcException.NetworkException(message)
            } else {
                throw OidcException.ValidationException(message)
            }
        }
    } catch (e: SSLException) {
        throw OidcException.DiscoveryException("Cannot establish secure connection: ${e.message}")
    } catch (e: OidcException) {
        // rethrow Oidc exceptions
        throw e
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Map other exceptions to ValidationException
        throw OidcException.ValidationException("Request failed: ${e.message}")
    }
}

/**
 * Call for JWT bearer token request
 * sends request to token server based on the jwt bearer config
 * returns TokenResponse, otherwise throws exception
 */
@Throws(OidcException::class)
internal suspend fun callForJwtBearerToken(
    httpClient: OkHttpClient,
    configuration: OidcConfig,
    idToken: String?
): TokenResponse {
    // This flow reads its endpoint and client credentials from the separate jwtBearer section of
    // the config, not from the top-level OIDC settings.
    val endpoint = configuration.jwtBearer.tokenUrl
        ?: throw OidcException.AuthorizationException("Missing JWT token endpoint")
    // A null idToken throws inside the constructor arguments, before build runs and outside the
    // try block, so the AuthorizationException is not remapped.
    val request = JwtBearerTokenRequest(
        url = endpoint,
        clientID = configuration.jwtBearer.clientId,
        clientSecret = configuration.jwtBearer.clientSecret,
        idToken = idToken
            ?: throw OidcException.AuthorizationException("Missing OIDC id token")
    ).build()

    val responseParser = TokenResponse

    // Once the request exists, error handling follows the shared pattern, and the successful body
    // is parsed as a TokenResponse.
    return try {
        val call = httpClient.newCall(request).awaitResponse()
        var responseStr: String

        withContext(Dispatchers.IO) {
            responseStr = call.bodyString()
        }

        if (call.isSuccessful)
            responseParser.parse(responseStr)
                ?: throw IllegalStateException("Cannot parse response")
        else {
            val message = "Authentication failed.\n${call}. \nResponse body: $responseStr."
            if (call.header(AuthErrorHeader.authErrorHeaderName())
                == "invalid_request"
                || call.header(AuthErrorHeader.authErrorHeaderName())
                == "insufficient_permissions"
            ) {
                throw OidcException.NetworkException(message)
            } else {
                throw OidcException.ValidationException(message)
            }
        }
    } catch (e: SSLException) {
        throw OidcException.DiscoveryException("Cannot establish secure connection: ${e.message}")
    } catch (e: OidcException) {
        // rethrow Oidc exceptions
        throw e
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Map other exceptions to ValidationException
        throw OidcException.ValidationException("Request failed: ${e.message}")
    }
}

/**
 * Revokes a token at the jwt bearer revocation endpoint.
 * Failures of the request are only logged.
 */
@Throws(OidcException::class)
internal suspend fun callRevokeJwtBearerToken(
    httpClient: OkHttpClient,
    configuration: OidcConfig,
    token: String
): Any? {
    // A missing revocation URL still throws AuthorizationException. Only failures of the request
    // itself are logged instead of thrown.
    val endpoint = configuration.jwtBearer.revokeUrl
        ?: throw OidcException.AuthorizationException("Missing token revocation url")

    // The revocation uses the jwtBearer client id and secret, matching the credentials used to
    // obtain the token in callForJwtBearerToken.
    val request = RevokeTokenRequest(
        url = endpoint,
        clientID = configuration.jwtBearer.clientId,
        clientSecret = configuration.jwtBearer.clientSecret,
        token = token
    ).build()

    // The response is closed right after it arrives, and a null result skips the close. Neither
    // the status nor the body is inspected, and the function's value carries no success
    // indication.
    return try{
        httpClient.newCall(request).await()?.close()
    } catch (e: Exception) {
        // The request's url is included in the warning text to identify the failed request.
        Logger.warning("FireAndForget", "Request to ${request.url} failed", e)
    }
}

/**
 * Revokes a token at the oidc revocation endpoint.
 * Failures of the request are only logged.
 */
@Throws(OidcException::class)
internal suspend fun callRevokeOidcToken(
    httpClient: OkHttpClient,
    configuration: OidcConfig,
    token: String
): Any? {
    // Same as the JWT bearer variant, but it uses the top-level revokeUrl and client credentials
    // from OidcConfig.
    val endpoint = configuration.revokeUrl
        ?: throw OidcException.AuthorizationException("Missing token revocation url")

    val request = RevokeTokenRequest(
        url = endpoint,
        clientID = configuration.clientId,
        clientSecret = configuration.clientSecret,
        token = token
    ).build()

    // The result of the revocation is discarded in the same way: the response is only closed.
    return try{
        httpClient.newCall(request).await()?.close()
    } catch (e: Exception) {
        // Any exception from the call is logged under the "FireAndForget" tag together with the
        // request URL, and it is not rethrown.
        Logger.warning("FireAndForget", "Request to ${request.url} failed", e)
    }
}
