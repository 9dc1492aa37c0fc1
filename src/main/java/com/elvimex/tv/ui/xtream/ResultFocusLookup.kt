/*
 * Resolves a search item to its FocusRequester through the item's search key.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.ui.focus.FocusRequester

private class ResultFocusLookup(
    private val resultFocus: Map<String, FocusRequester>,
) : (CatalogSearchItem) -> FocusRequester {
    /**
     * getValue throws if no requester is stored for that key.
     */
    override fun invoke(item: CatalogSearchItem): FocusRequester = resultFocus.getValue(searchKey(item))
}
