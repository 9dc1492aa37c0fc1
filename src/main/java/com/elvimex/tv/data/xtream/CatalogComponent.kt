package com.elvimex.tv.data.xtream

/** The catalog sections. */
enum class CatalogComponent {
    /**
     * Declaration order sets ordinal() and compareTo, so reordering changes both.
     */
    LIVE,
    MOVIES,
    SERIES,
}
