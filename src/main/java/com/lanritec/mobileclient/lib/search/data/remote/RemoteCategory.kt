package com.lanritec.mobileclient.lib.search.data.remote

import com.lanritec.mobileclient.lib.search.SearchCategory

/**
 * Represents a category which has been created for a remote result whose `categoryId` is missing
 * or does not match any registered category.
 *
 * @param iconUrl URL of the icon used when displaying the result
 */
internal class RemoteCategory(iconUrl: String? = null) : SearchCategory(
    id = "~remote-category~",
    iconUrl = iconUrl)
