/*
 * Content-type function that reports null for every index of items.
 */
package com.elvimex.tv.ui.xtream

class IndexedItemContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
