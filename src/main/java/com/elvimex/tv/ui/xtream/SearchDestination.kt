package com.elvimex.tv.ui.xtream

/**
 * Sealed, so a when over destinations must handle all three kinds.
 */
sealed interface SearchDestination {
    data class Live(val itemId: Int, val categoryId: String) : SearchDestination
    data class Movie(val itemId: Int, val categoryId: String) : SearchDestination
    data class Series(val itemId: Int, val categoryId: String) : SearchDestination
}

/**
 * The browser content a destination opens, with the same item and category ids.
 */
internal val SearchDestination.selection: BrowserContentSelection
    get() = when (this) {
        is SearchDestination.Live -> BrowserContentSelection.Live(itemId, categoryId)
        is SearchDestination.Movie -> BrowserContentSelection.Movie(itemId, categoryId)
        is SearchDestination.Series -> BrowserContentSelection.Series(itemId, categoryId)
    }

/**
 * The browser section that shows a destination.
 */
internal val SearchDestination.section: BrowserSection
    get() = when (this) {
        is SearchDestination.Live -> BrowserSection.LIVE
        is SearchDestination.Movie -> BrowserSection.MOVIES
        is SearchDestination.Series -> BrowserSection.SERIES
    }
