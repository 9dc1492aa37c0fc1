package com.elvimex.tv.ui.xtream

/**
 * The layout of a catalog screen's results grid.
 */
enum class CatalogView(
    val label: String,
    val columns: Int,
    /**
     * Number of results per page; 0 unless the layout sets one.
     */
    val itemsPerPage: Int = 0,
) {
    /**
     * POSTERS sets no page size. COMPACT and LIST each give 2 and 5 full rows per page (12 / 6, 10
     * / 2).
     */
    POSTERS("Posters", 5),
    COMPACT("Compact posters", 6, itemsPerPage = 12),
    LIST("List", 2, itemsPerPage = 10),
}
