/*
 * Maps a list index to its item's content type by applying the given function.
 */
package com.elvimex.tv.ui.xtream

internal class SeatContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
