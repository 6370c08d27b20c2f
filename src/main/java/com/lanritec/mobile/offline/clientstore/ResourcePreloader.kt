/*
 * Builds preload link tags for font resources and splices them into an HTML page just before its
 * closing head tag. buildPreloadLinks has to run first; until it yields tags, injectHead returns
 * pages unchanged.
 */
package com.lanritec.mobile.offline.clientstore

import com.lanritec.mobile.offline.clientstore.storage.dao.mimeType

class ResourcePreloader {

    private var preloadTags = ""

    fun injectHead(content: String): String {
        if (preloadTags.isEmpty()) {
            // content is not changed if preloadTags is empty
            return content
        }

        // Matching is case-insensitive; with two </HEAD> occurrences the split gives three parts
        // and the page is left as is.
        val splitContent = content.split("(?i)</head>".toRegex())
        if (splitContent.size != 2) {
            // content is not changed unless '</head>' tag is found exactly once
            return content
        }

        val head = splitContent.first()
        val body = splitContent.last()
        return "$head$preloadTags</head>$body"
    }

    fun isFontMimeType(mimeType: String) = mimeType in FONT_MIME_TYPES

    fun buildPreloadLinks(resourceList: List<ClientStoreBasedWebAppProvider.ItemReference>) {
        // Each call replaces the previous tags; references without a file id, or whose file is not
        // woff or woff2, are dropped, and a font/woff2 file becomes as="font".
        preloadTags = resourceList.mapNotNull { itemReference ->
            val fileReferenceId = itemReference.fileReferenceId
            if (fileReferenceId == null) {
                return@mapNotNull null
            }
            val item = ClientStoreBasedWebAppProvider.instance.clientStoreManagerService.getItemFile(fileReferenceId)
            val mimeType = item.mimeType
            if (!isFontMimeType(mimeType)) {
                return@mapNotNull null
            }

            "<link rel=\"preload\" as=\"${mimeType.split("/").first()}\" href=\"${itemReference.handle}\" crossorigin>"
        }.joinToString(separator = "")
    }

    companion object {
        private val FONT_MIME_TYPES = listOf("font/woff", "font/woff2")
    }
}
