/*
 * Returns one FocusRequester per search key, creating it in resultFocus on first request and
 * reusing it afterwards, so items with equal keys share one.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.ui.focus.FocusRequester

internal class SearchResultRailFocusRequesterLookup(
    private val resultFocus: MutableMap<String, FocusRequester>,
) : ((CatalogSearchItem) -> FocusRequester) {
    override fun invoke(item: CatalogSearchItem): FocusRequester {
        return resultFocus.getOrPut(searchKey(item)) { FocusRequester() }
    }
}
