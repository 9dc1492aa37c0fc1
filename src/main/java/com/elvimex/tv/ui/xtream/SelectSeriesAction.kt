/*
 * Callback that only records its captured series as the selected one, without opening it.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState

import com.elvimex.tv.data.xtream.XtreamSeries

internal class SelectSeriesAction(
    private val series: XtreamSeries,
    private val selectedSeries: MutableState<XtreamSeries?>,
) : () -> Unit {
    override fun invoke() {
        selectedSeries.value = series
    }
}
