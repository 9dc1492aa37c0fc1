/*
 * Builds a lazy-list key for an index by passing its item to key.
 */
package com.elvimex.tv.ui.xtream

internal class NullableIndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
