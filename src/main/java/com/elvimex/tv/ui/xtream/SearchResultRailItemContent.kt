/*
 * Builds one search result card for a lazy rail slot chosen by index. The class holds the result
 * list and shared callbacks; invoke looks up the entry and wraps each callback in a lambda that
 * binds that index or entry, so handlers learn which card raised the event.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester

internal class SearchResultRailItemContent(
  private val items: List<CatalogSearchItem>,
  private val requesterFor: (CatalogSearchItem) -> FocusRequester,
  private val onUp: (Int) -> Unit,
  private val onDown: (Int) -> Unit,
  private val onFocusChanged: (CatalogSearchItem, Boolean) -> Unit,
  private val onOpen: (CatalogSearchItem) -> Unit,
  private val compact: Boolean,
) {

  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // Throws if index lies outside items, so the rail's item count must match this list.
    val entry = items[index]
    SearchResultCard(
      entry = entry,
      requester = requesterFor(entry),
      onUp = { onUp(index) },
      onDown = { onDown(index) },
      onFocusChanged = { focused -> onFocusChanged(entry, focused) },
      onOpen = { onOpen(entry) },
      compact = compact,
    )
  }
}
