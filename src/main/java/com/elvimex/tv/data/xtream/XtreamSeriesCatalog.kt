/*
 * Pairs the series categories with the series list as one catalog value.
 */
package com.elvimex.tv.data.xtream

data class XtreamSeriesCatalog(
    val categories: List<XtreamCategory>,
    val series: List<XtreamSeries>,
)
