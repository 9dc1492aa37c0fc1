/*
 * Turns a span function that also takes the channel into the scope-and-index form of a grid span
 * callback. It looks the channel up in items by index, so an index out of range throws.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.elvimex.tv.data.xtream.XtreamChannel

internal class ChannelIndexedItemSpan(
    private val span: (LazyGridItemSpanScope, Int, XtreamChannel) -> GridItemSpan,
    private val items: List<XtreamChannel>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
