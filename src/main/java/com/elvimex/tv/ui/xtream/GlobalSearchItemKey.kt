/*
 * Turns a key function that takes an index and an item into a lookup by index alone.
 */
package com.elvimex.tv.ui.xtream

private class GlobalSearchItemKey(
    private val items: List<CatalogSearchItem>,
    private val key: (Int, CatalogSearchItem) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
