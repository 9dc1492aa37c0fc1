/*
 * Chooses which concurrency pool ArtworkRequestQueue uses for an artwork download.
 */
package com.elvimex.tv.ui.xtream

internal enum class ArtworkPriority {
    BACKGROUND,
    HERO,
}
