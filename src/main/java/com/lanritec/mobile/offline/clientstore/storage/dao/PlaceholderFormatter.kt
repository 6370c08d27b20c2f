package com.lanritec.mobile.offline.clientstore.storage.dao

object PlaceholderFormatter : (List<String>) -> CharSequence {
    // Formats an SQL placeholder group such as (?,?,?) with one placeholder per value of the row
    override fun invoke(row: List<String>): CharSequence {
        // One "?" per value, e.g. a three-item row gives "(?,?,?)"; an empty row gives "()".
        return "(" + row.indices
            .map { "?" }
            .joinToString(",") + ")"
    }
}
