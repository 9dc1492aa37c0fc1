/*
 * Turns a span function that also takes the series into the scope-and-index form of a grid span
 * callback. It looks the series up in items, so an index out of range throws.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.elvimex.tv.data.xtream.XtreamSeries

internal class SeriesIndexedItemSpan(
    private val span: (LazyGridItemSpanScope, Int, XtreamSeries) -> GridItemSpan,
    private val items: List<XtreamSeries>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
