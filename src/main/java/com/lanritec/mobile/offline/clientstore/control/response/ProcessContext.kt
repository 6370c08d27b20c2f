package com.lanritec.mobile.offline.clientstore.control.response

import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.TransferInfo
import com.lanritec.mobile.offline.clientstore.response.BufferedChunkReader

class ProcessContext
/**
 * Instantiates a new process context.
 *
 * @param chunkReader the reader of the response chunks
 * @param syncInfo the synchronization info
 */
    (
    val chunkReader: BufferedChunkReader,
    val syncInfo: TransferInfo
)
