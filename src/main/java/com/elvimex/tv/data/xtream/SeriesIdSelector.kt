/*
 * Maps a series to its id, as a reusable selector function.
 */
package com.elvimex.tv.data.xtream

object SeriesIdSelector : (XtreamSeries) -> Int {
    override fun invoke(series: XtreamSeries) = series.id
}
