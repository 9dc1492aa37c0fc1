/*
 * Pairs a category id with an integer index, compared by value.
 */
package com.elvimex.tv.ui.xtream

private data class CategoryReorderFocusRequest(
    val categoryId: String,
    val index: Int
)
