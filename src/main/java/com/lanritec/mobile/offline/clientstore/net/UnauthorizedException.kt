/*
 * HTTP error that SyncRequester throws for a 401 response.
 */
package com.lanritec.mobile.offline.clientstore.net

import okhttp3.Response

class UnauthorizedException(
    message: String,
    response: Response
) : HttpResponseException(message, response)
