/*
 * Turns a key lambda that takes an index and a movie into an index-only key function by looking up
 * the movie.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamMovie

class MoviesScreenGridItemKey(
    private val key: (index: Int, item: XtreamMovie) -> Any,
    private val items: List<XtreamMovie>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
