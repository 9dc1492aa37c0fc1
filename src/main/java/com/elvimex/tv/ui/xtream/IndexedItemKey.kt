/*
 * Adapts a key function of index and item into one of index only by looking up items[index].
 */
package com.elvimex.tv.ui.xtream

class IndexedItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
