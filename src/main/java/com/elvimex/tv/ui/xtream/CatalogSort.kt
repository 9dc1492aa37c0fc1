/*
 * Sort orders a catalog screen offers, each with its display label.
 */
package com.elvimex.tv.ui.xtream

enum class CatalogSort(val label: String) {
    PROVIDER("Default order"),
    TITLE_ASC("Title A–Z"),
    TITLE_DESC("Title Z–A"),
    NEWEST("Recently added"),
    RATING("Highest rated"),
}
