/*
 * Which search result kinds are enabled; all three default to on.
 */
package com.elvimex.tv.data.library

data class SearchContentTypes(
    val live: Boolean = true,
    val movies: Boolean = true,
    val series: Boolean = true,
) {
    /**
     * Counts the true flags, so it ranges from 0 to 3.
     */
    val enabledCount: Int
        get() = listOf(live, movies, series).count { it }
}
