/*
 * Identifies the chosen browser item by id and category, with one variant per content kind so
 * callers can branch exhaustively with when.
 */
package com.elvimex.tv.ui.xtream

internal sealed interface BrowserContentSelection {
    val itemId: Int
    val categoryId: String

    data class Live(
        override val itemId: Int,
        override val categoryId: String,
    ) : BrowserContentSelection

    data class Movie(
        override val itemId: Int,
        override val categoryId: String,
    ) : BrowserContentSelection

    data class Series(
        override val itemId: Int,
        override val categoryId: String,
    ) : BrowserContentSelection
}
