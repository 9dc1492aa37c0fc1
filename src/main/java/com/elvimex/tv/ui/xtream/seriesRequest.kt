/*
 * Runs the given suspending series loader and returns its result unchanged.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamSeriesResult

internal suspend fun seriesRequest(loadSeries: suspend () -> XtreamSeriesResult): XtreamSeriesResult =
    loadSeries()
