/*
 * Parses a dotted path whose parts may carry a one-based position in parentheses, and resolves it
 * against nested maps and lists. For example, "pxResults(2).name" becomes Root,
 * Value("pxResults"), Index(1), Value("name"), and toString gives ".pxResults.1.name".
 */
package com.lanritec.mobileclient.lib.list

internal class PropertyPath(pegaPath: String) {
    sealed class PathSegment {
        abstract val text: String

        object RootSegment : PathSegment() {
            override val text = ""
        }

        data class Value(val key: String) : PathSegment() {
            override val text = key
        }

        data class Index(val index: Int) : PathSegment() {
            override val text = index.toString()
        }
    }

    /**
     * The list always starts with RootSegment, which is why toString output begins with a dot.
     */
    val segments: List<PathSegment> = mutableListOf<PathSegment>(PathSegment.RootSegment).apply {
        pegaPath
            .split(".")
            .forEach { pathSegment ->
                val indexText = pathSegment.substringBetween("(", ")")
                // The text between "(" and ")" is empty when either parenthesis is missing, so
                // such a part is taken as a plain key.
                if (indexText.isNotEmpty()) {
                    val name = pathSegment
                        .split("(")
                        .firstOrNull() ?: return@forEach
                    try {
                        val position = indexText.toInt()
                        add(PathSegment.Value(name))
                        // converted to a zero-based list index
                        add(PathSegment.Index(position - 1))
                    } catch (e: NumberFormatException) {
                        add(PathSegment.Value(name))
                        add(PathSegment.Value(indexText))
                    }
                } else if (pathSegment.isNotEmpty()) {
                    add(PathSegment.Value(pathSegment))
                }
            }
    }

    override fun toString(): String {
        return segments.joinToString(separator = ".") { it.text }
    }

    companion object
}

/**
 * Walks the segments from this map. A missing key, a value of the wrong kind or a too-large index
 * turns the result to null, and it stays null for the remaining segments.
 */
internal operator fun Map<String, Any>.get(path: PropertyPath): Any? {
    var next: Any? = this
    path.segments.forEach { pathSegment ->
        next = when (pathSegment) {
            is PropertyPath.PathSegment.RootSegment -> next
            is PropertyPath.PathSegment.Index ->
                (next as? List<Any?>)?.takeIf { it.size - 1 >= pathSegment.index }?.get(pathSegment.index)
            is PropertyPath.PathSegment.Value -> (next as? Map<String, Any?>)?.get(pathSegment.key)
        }
    }

    return next
}

/**
 * Returns "" unless both markers are found. For example, "b(2)" gives "2".
 */
private fun String.substringBetween(start: String, end: String): String {
    return substringAfter(start, "").substringBefore(end, "")
}
