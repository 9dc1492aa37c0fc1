package com.elvimex.tv.ui.xtream

class MoviesScreenGridItemKey(
    private val key: (index: Int, item: MoviePlaylistItem) -> Any,
    private val items: List<MoviePlaylistItem>,
) : Function1<Int, Any?> {
    /**
     * An index outside items throws before key is ever called.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
