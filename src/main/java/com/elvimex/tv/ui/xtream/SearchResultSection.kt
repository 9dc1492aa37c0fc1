/*
 * Holds one titled, keyed group of catalog search items.
 */
package com.elvimex.tv.ui.xtream

internal data class SearchResultSection(
    val title: String,
    val key: String,
    val items: List<CatalogSearchItem>,
)
