package com.lanritec.mobileclient.sdk.log.retrieval

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

internal class LogTriggerRequestFetcher(private val serviceUrl: HttpUrl) {
    private val httpClient: OkHttpClient = OkHttpClient()
    private val requestAdapter: JsonAdapter<LogTriggerRequest>

    init {
        val moshi = Moshi.Builder().build()
        requestAdapter = moshi.adapter(LogTriggerRequest::class.java)
    }

    /**
     * Asks the service whether mobile logs are requested for the given user.
     *
     * @param username The username to fetch the log trigger request for
     * @return The parsed log trigger request
     * @throws IOException If the request fails or response parsing fails
     * @throws IllegalArgumentException If the response body is empty or cannot be parsed
     */
    fun fetchLogTriggerRequest(username: String): LogTriggerRequest {
        val request = buildRequest(username)

        // use closes the response even when parseResponse throws, releasing the connection.
        return httpClient.newCall(request).execute().use { response ->
            parseResponse(response)
        }
    }

    /**
     * Builds the HTTP request for fetching log trigger requests.
     * @return The constructed request
     */
    private fun buildRequest(username: String): Request {
        // The username becomes its own encoded path segment, so a slash in it cannot add extra
        // path levels.
        val url = serviceUrl
            .newBuilder()
            .addPathSegments("EventLogger/v1/pzCheckMobileLogsRequest")
            .addPathSegment(username)
            .build()

        return Request.Builder()
            .url(url)
            .build()
    }

    /**
     * Parses the HTTP response and returns a LogTriggerRequest object.
     * @return The parsed LogTriggerRequest
     * @throws IOException If the call failed or the response body is null
     * @throws IllegalArgumentException If response body is empty or parsing fails
     */
    private fun parseResponse(response: Response): LogTriggerRequest {
        // Non-2xx codes fail before the body is read, so error pages are never parsed as JSON.
        if (!response.isSuccessful) {
            throw IOException("Call to check mobile logs request failed with code ${response.code}")
        }

        val responseBody = response.body?.string()
            ?: throw IOException("Response body is null")

        // A blank body throws IllegalArgumentException, not IOException, so callers must handle
        // both types.
        require(responseBody.isNotBlank()) { "Response body is empty" }

        // fromJson on a string returns null only for a literal JSON null; malformed JSON throws
        // from Moshi instead.
        val logTriggerRequest = requestAdapter.fromJson(responseBody)
            ?: throw IllegalArgumentException("Unable to parse response as LogTriggerRequest")

        return logTriggerRequest
    }
}
