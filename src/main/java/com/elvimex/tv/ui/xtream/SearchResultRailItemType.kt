/*
 * Every index maps to a null type; the list access still throws for an index outside items.
 */
package com.elvimex.tv.ui.xtream

internal class SearchResultRailItemType(
    private val items: List<CatalogSearchItem>,
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
