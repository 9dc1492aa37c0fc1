/*
 * Wraps a selection callback and one season as a no-argument function that reports that season.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamSeason

internal class SeasonSelected(
    private val onSeasonSelected: (XtreamSeason) -> Unit,
    private val season: XtreamSeason
) : () -> Unit {
    override fun invoke() = selectSeason()

    fun selectSeason() {
        onSeasonSelected(season)
    }
}
