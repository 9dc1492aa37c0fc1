/*
 * Maps a list index to its item's key by applying the given key function.
 */
package com.elvimex.tv.ui.xtream

internal class SeatKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
