/*
 * Pairs a series with its seasons and its episode lists grouped per season.
 */
package com.elvimex.tv.data.xtream

data class XtreamSeriesDetails(
    val series: XtreamSeries,
    val seasons: List<XtreamSeason>,
    val episodesBySeason: Map<Int, List<XtreamEpisode>>,
) {
    /**
     * Rebuilt on each read, with episode lists concatenated in ascending season-key order.
     */
    val episodes: List<XtreamEpisode>
        get() = episodesBySeason.toSortedMap().values.flatten()
}
