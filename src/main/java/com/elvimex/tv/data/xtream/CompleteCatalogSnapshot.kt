/*
 * Groups a session with its movie and series catalogs as one value.
 */
package com.elvimex.tv.data.xtream

data class CompleteCatalogSnapshot(
    val session: XtreamSession,
    val movies: XtreamMovieCatalog,
    val series: XtreamSeriesCatalog,
)
