/*
 * Yields the same cursor once per row, advancing it first.
 */
package com.lanritec.mobile.offline.clientstore.extensions

import android.database.Cursor

internal inline fun Cursor.asSequence() = generateSequence { this }.takeWhile { moveToNext() }
