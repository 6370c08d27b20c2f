package com.lanritec.mobileclient.sdk.utils

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps cookies only in memory, so they are lost with the process.
 */
class MemoryCookieJar : CookieJar {

    private val cookies = ConcurrentHashMap<String, Cookie>()

    private fun removeExpiredCookies() {
        val iterator = cookies.iterator()
        while (iterator.hasNext()) {
            // Expired cookies are dropped lazily, only when a request loads cookies.
            if (iterator.next().value.isExpired()) {
                iterator.remove()
            }
        }
    }

    private fun Cookie.isExpired(): Boolean = expiresAt < System.currentTimeMillis()

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        removeExpiredCookies()
        return cookies.values.filter { it.matches(url) }.toList()
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // Keyed by name, domain and path, so a new value for the same cookie replaces the old one.
        cookies.forEach { this.cookies[it.name + it.domain + it.path] = it }
    }

    fun clear() {
        cookies.clear()
    }

    fun removeCookiesMatching(vararg names: String) {
        val iterator = cookies.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            // Removes entries whose key contains one of the names and keeps all others; with
            // no names nothing is removed.
            if (names.any { entry.key.contains(it) }) {
                iterator.remove()
            }
        }
    }
}
