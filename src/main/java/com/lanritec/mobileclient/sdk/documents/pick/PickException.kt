/*
 * An exception that carries a PickOption and uses its value as the exception message.
 */
package com.lanritec.mobileclient.sdk.documents.pick

class PickException(
    val error: PickOption,
    cause: Throwable? = null
) : Exception(error.value, cause)
