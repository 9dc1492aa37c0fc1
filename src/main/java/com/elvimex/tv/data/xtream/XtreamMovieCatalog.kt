/*
 * Pairs a list of categories with a list of movies.
 */
package com.elvimex.tv.data.xtream

data class XtreamMovieCatalog(
    val categories: List<XtreamCategory>,
    val movies: List<XtreamMovie>,
)
