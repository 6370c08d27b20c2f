/*
 * Resolves category ids to SearchCategory objects by id; mapToCategories keeps the id order and
 * drops unknown ids.
 */
package com.lanritec.mobileclient.lib.search

import com.lanritec.mobileclient.lib.callbacks.category.AllCategory

fun List<String>.mapToCategories(categories: List<SearchCategory>?): List<SearchCategory> = map { id -> categories?.find { it.id == id } }.filterNotNull()
/**
 * Null categories give AllCategory.ALL.
 */
fun String.toCategory(categories: List<SearchCategory>?) = categories?.first { it.id == this } ?: AllCategory.ALL
