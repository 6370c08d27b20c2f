/*
 * Reads a required WorkManager input string, throwing NoSuchElementException when it is unset.
 */
package com.lanritec.mobile.offline.clientstore.extensions

import androidx.work.Data

import java.util.NoSuchElementException

internal fun Data.getStringOrThrow(key: String) = getString(key) ?: throw NoSuchElementException("$key not set")
