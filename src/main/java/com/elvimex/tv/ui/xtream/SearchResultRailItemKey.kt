/*
 * Produces a lazy-list key for an index from the item at that position; an index outside items
 * throws.
 */
package com.elvimex.tv.ui.xtream

internal class SearchResultRailItemKey(
    private val key: (Int, CatalogSearchItem) -> Any,
    private val items: List<CatalogSearchItem>,
) : ((Int) -> Any) {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
