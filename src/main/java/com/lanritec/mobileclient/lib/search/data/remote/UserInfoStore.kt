package com.lanritec.mobileclient.lib.search.data.remote

import com.squareup.moshi.Moshi

import com.lanritec.mobileclient.lib.callbacks.source.SearchResult

/**
 * Represents a simple storage for `userInfo`.
 *
 * Purpose of this component is to allow for "serializable" object to be returned to the
 * [RemoteSearchIndex.fetch]. The raw string value coming from received results is stored
 * for the matching [SearchResult] and parsed when it's needed to be fetched.
 */
internal class UserInfoStore {
    companion object {
        /**
         * JSON Adapter used to convert the string value into serializable object.
         */
        private val jsonAdapter = Moshi
            .Builder()
            .build()
            .adapter(Any::class.java)
    }

    /**
     * Keys are SearchResult instances, so a lookup succeeds only for results equal to ones stored
     * by the current query.
     */
    private val resultUserInfo = mutableMapOf<SearchResult, String>()

    /**
     * Cleans up all existing mapping between [SearchResult] and its `userInfo`.
     */
    fun clear() = resultUserInfo.clear()

    /**
     * Queries store for a `userInfo`. If [result] can be found then serializable content will be
     * returned as value. If [result] does not have previous association created with this store
     * then nothing will be returned.
     *
     * @param result object for which `userInfo` will be returned
     * @return user info if could be acquired; otherwise `null`.
     */
    fun getUserInfo(result: SearchResult) = resultUserInfo[result]?.takeIf { it.isNotEmpty() }?.let {
        // The stored string is parsed on every call; an empty string stands for a missing
        // userInfo.
        jsonAdapter.fromJson(it)
    }

    /**
     * Stores `userInfo` for the particular search [result].
     */
    fun putUserInfo(result: SearchResult, userInfo: String?) {
        // A null userInfo is stored as an empty string, so the result still has an entry in the
        // map.
        resultUserInfo[result] = userInfo ?: ""
    }
}
