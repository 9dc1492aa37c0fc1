/*
 * Turns a span lambda that takes scope, index and movie into the two-argument form. On each call
 * it looks up the movie at that index in the captured list.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.elvimex.tv.data.xtream.XtreamMovie

class MoviesScreenGridItemSpan(
    private val span: (LazyGridItemSpanScope, Int, XtreamMovie) -> GridItemSpan,
    private val items: List<XtreamMovie>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(scope, index, items[index])
}
