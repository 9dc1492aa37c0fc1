/*
 * Binds one result item to a focus-change callback, so the caller supplies only the focused flag.
 */
package com.elvimex.tv.ui.xtream

internal class SearchResultRailItemFocusChangedAction(
    private val onFocusChanged: (CatalogSearchItem, Boolean) -> Unit,
    private val item: CatalogSearchItem,
) : ((Boolean) -> Unit) {
    override fun invoke(focused: Boolean) {
        onFocusChanged(item, focused)
    }
}
