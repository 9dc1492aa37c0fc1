package com.elvimex.tv.ui.xtream

/**
 * One search hit with its match score; lower scores rank first.
 */
internal data class ScoredCatalogItem(
    val score: Int,
    val sortTitle: String,
    val item: CatalogSearchItem,
)
