/*
 * Names the browser's top-level sections, including catalog kinds, a personal list and search.
 */
package com.elvimex.tv.ui.xtream

internal enum class BrowserSection {
    LIVE, MOVIES, SERIES, MY_LIST, SEARCH
}
