/*
 * Binds one result item to an open callback as a no-argument action.
 */
package com.elvimex.tv.ui.xtream

internal class SearchResultRailItemOpenAction(
    private val onOpen: (CatalogSearchItem) -> Unit,
    private val item: CatalogSearchItem,
) : (() -> Unit) {
    override fun invoke() {
        onOpen(item)
    }
}
