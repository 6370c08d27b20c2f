package com.lanritec.mobileclient.lib.search

/** class for search-related exceptional situations */
class SearchException(msg: String, cause: Throwable? = null) : Exception(msg, cause)
