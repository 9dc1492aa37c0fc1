/*
 * Adapts a span function that takes the item to the grid's index-only span callback by fetching
 * items[i], which throws for an out-of-range index.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class SeriesCategorySpan<T>(
    private val span: (LazyGridItemSpanScope, Int, T) -> GridItemSpan,
    private val items: List<T>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan = span(scope, i, items[i])
}
