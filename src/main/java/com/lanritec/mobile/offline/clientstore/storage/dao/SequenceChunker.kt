/*
 * Splits a sequence into consecutive lists of at most chunkSize items; five items with chunkSize 2
 * give lists of 2, 2 and 1.
 */
package com.lanritec.mobile.offline.clientstore.storage.dao

fun <T> Sequence<T>.takeSequence(chunkSize: Int): Sequence<List<T>> {
    val iterator = iterator()
    return sequence {
        while (iterator.hasNext()) {
            val chunk: MutableList<T> = mutableListOf()
            var i = 0
            while (i < chunkSize && iterator.hasNext()) {
                chunk.add(iterator.next())
                i++
            }
            // A chunkSize of zero or less leaves the chunk empty, so nothing is yielded.
            if (chunk.isEmpty()) break
            yield(chunk)
        }
    }
}
