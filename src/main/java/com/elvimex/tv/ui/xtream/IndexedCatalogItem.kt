package com.elvimex.tv.ui.xtream

/**
 * Program title fields default to null, so entries without a program need not supply them.
 */
private data class IndexedCatalogItem(
    val normalizedTitle: String,
    val sortTitle: String,
    val item: CatalogSearchItem,
    val programTitle: String? = null,
    val normalizedProgramTitle: String? = null
)
