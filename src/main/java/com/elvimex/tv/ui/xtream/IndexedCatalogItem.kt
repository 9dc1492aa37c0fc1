/*
 * Carries a catalog search item alongside precomputed title strings; both program-title fields
 * default to null.
 */
package com.elvimex.tv.ui.xtream

internal data class IndexedCatalogItem(
    val normalizedTitle: String,
    val lowercasedTitle: String,
    val item: CatalogSearchItem,
    val programTitle: String? = null,
    val normalizedProgramTitle: String? = null
)
