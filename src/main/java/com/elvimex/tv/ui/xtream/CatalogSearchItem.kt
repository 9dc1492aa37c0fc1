/*
 * Describes one search result as a live channel, movie or series, each wrapping its catalog object
 * with a resolved category name and exposing shared fields for display.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamChannel
import com.elvimex.tv.data.xtream.XtreamMovie
import com.elvimex.tv.data.xtream.XtreamSeries

internal sealed interface CatalogSearchItem {
    val id: Int
    val categoryId: String
    val categoryName: String
    val title: String
    val kindLabel: String

    data class Live(
        val channel: XtreamChannel,
        override val categoryName: String,
        val matchedProgramTitle: String? = null,
    ) : CatalogSearchItem {
        /**
         * These values are copied from channel when the object is built; as they are not
         * constructor parameters, they take no part in data-class equals, hashCode or copy.
         */
        override val id = channel.id
        override val categoryId = channel.categoryId
        override val title = channel.name
        /**
         * A fixed tag that tells the three kinds apart.
         */
        override val kindLabel = "LIVE"
    }

    data class Movie(
        val movie: XtreamMovie,
        override val categoryName: String,
    ) : CatalogSearchItem {
        override val id = movie.id
        override val categoryId = movie.categoryId
        override val title = movie.name
        override val kindLabel = "MOVIE"
    }

    data class Series(
        val series: XtreamSeries,
        override val categoryName: String,
    ) : CatalogSearchItem {
        override val id = series.id
        override val categoryId = series.categoryId
        override val title = series.name
        override val kindLabel = "SERIES"
    }
}
