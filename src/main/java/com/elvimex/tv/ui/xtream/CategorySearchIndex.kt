/*
 * Filters categories by a free-text query. Each name is normalized once, when the index is built,
 * and a category is kept only if its normalized name contains every term of the normalized query.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamCategory

internal class CategorySearchIndex(categories: List<XtreamCategory>) {
    private val source = categories
    private val entries = categories.map { category ->
        category to searchNormalized(category.name)
    }

    fun search(query: String): List<XtreamCategory> {
        val terms = searchNormalized(query).split(' ').filter { it.isNotBlank() }
        // A blank query returns the original list unfiltered.
        if (terms.isEmpty()) return source
        return entries
            .filter { (_, text) -> terms.all { term -> text.contains(term) } }
            .map { it.first }
    }
}
