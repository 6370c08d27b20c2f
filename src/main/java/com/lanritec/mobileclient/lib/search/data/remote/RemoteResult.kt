package com.lanritec.mobileclient.lib.search.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

import com.lanritec.mobileclient.lib.search.SearchCategory
import com.lanritec.mobileclient.lib.search.SearchConfiguration
import com.lanritec.mobileclient.lib.callbacks.source.SearchResult

/**
 * Data received from the remote repository search.
 *
 * @param id Id of the result
 * @param title Title of the result
 * @param description Description parts. Empty parts are replaced with "—" when joined.
 * @param categoryId Id of the category. [SearchCategory] with a matching id will be returned as the
 * `result.category`. If could not be found then one will be created.
 * @param iconUrl URL of the icon, used when a category has to be created.
 */
internal class RemoteResult(
    val id: String?,
    val title: String?,
    private val description: List<String>?,
    val categoryId: String?,
    private val iconUrl: String?,

    /**
     * Property used to carry user information - returned by [RemoteSearchIndex.fetch] for the
     * matching [SearchResult].
     */
    val userInfo: String?
) {
    /**
     * Null when there is no description or when every part is empty; for example ["", ""] gives
     * null, but ["a", ""] gives "a · —".
     */
    val descriptionText: String?

    init {
        // Join the description parts; if all of them are empty there is no description.
        var emptyCount = 0
        val joined = description?.joinToString(" · ") {
            if (it.isEmpty()) {
                emptyCount++
                "—"
            } else {
                it
            }
        }
        // When the list is empty, emptyCount and size are both 0, so an empty list also gives
        // null.
        descriptionText = if (description == null || emptyCount != description.size) joined else null
    }

    /**
     * `true` if object does not represent any particular data which any component could render.
     */
    fun isEmptyResult(): Boolean = title.isNullOrBlank() && descriptionText.isNullOrBlank()

    /**
     * Returns null when there is neither a title nor a description, or when no category can be
     * resolved. A missing title is shown as "—".
     */
    fun toSearchResult(config: SearchConfiguration): SearchResult? {
        // Check if content of the result makes any sense. If it does not, then just
        // skip this result as it's of no use.
        if (isEmptyResult()) {
            return null
        }

        // Resolve category by checking registered categories from the configuration.
        return resolveCategory(config)?.let { category ->
            SearchResult(id, title ?: "—", descriptionText, category)
        }
    }

    private fun resolveCategory(config: SearchConfiguration): SearchCategory? = when {
        // A category id that matches nothing still produces a result, under a remote category with
        // the given icon.
        categoryId != null -> config.findCategory(categoryId) ?: RemoteCategory(iconUrl)
        // With neither a category id nor an icon URL, no category is resolved and the result is
        // dropped.
        iconUrl != null -> RemoteCategory(iconUrl)
        else -> null
    }

    /**
     * Equality covers every constructor field, including the raw description list; the derived
     * descriptionText is not compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RemoteResult) return false

        if (id != other.id) return false
        if (title != other.title) return false
        if (description != other.description) return false
        if (categoryId != other.categoryId) return false
        if (iconUrl != other.iconUrl) return false
        if (userInfo != other.userInfo) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + (categoryId?.hashCode() ?: 0)
        result = 31 * result + (iconUrl?.hashCode() ?: 0)
        result = 31 * result + (userInfo?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "RemoteResult(" +
                "id=$id, " +
                "title=$title, " +
                "description=$description, " +
                "categoryId=$categoryId, " +
                "iconUrl=$iconUrl, " +
                "userInfo=$userInfo)"
    }

    companion object {
        /** represents json adapter for a list of [RemoteResult]. */
        internal val jsonAdapter: JsonAdapter<List<RemoteResult>> = Moshi
            .Builder()
            .add(RemoteResultJsonAdapter())
            .build()
            .adapter(Types.newParameterizedType(List::class.java, RemoteResult::class.java))
    }
}
