package com.lanritec.mobile.offline.clientstore.control.response

import com.lanritec.mobile.offline.clientstore.transport.ClientStoreException

/**
 * Exception thrown when queue is not empty.
 */
class QueueNotEmptyException(detailMessage: String) :
    ClientStoreException(detailMessage)
