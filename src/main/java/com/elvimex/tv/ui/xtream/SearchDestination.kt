package com.elvimex.tv.ui.xtream

/**
 * Sealed, so a when over destinations must handle all three kinds.
 */
sealed interface SearchDestination {
    data class Live(val itemId: Int, val categoryId: String) : SearchDestination
    data class Movie(val itemId: Int, val categoryId: String) : SearchDestination
    data class Series(val itemId: Int, val categoryId: String) : SearchDestination
}
