/*
 * Runs a query against a prebuilt index. The content-type toggles are read from state at call time
 * and passed as the live, movie and series include flags.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState
import com.elvimex.tv.data.library.SearchContentTypes

internal suspend fun globalSearchQuery(
    activeIndex: CatalogSearchIndex,
    query: String,
    enabledContentTypes: MutableState<SearchContentTypes>,
): List<CatalogSearchItem> = searchCatalogIndex(
    index = activeIndex,
    query = query,
    includeLive = enabledContentTypes.value.live,
    includeMovies = enabledContentTypes.value.movies,
    includeSeries = enabledContentTypes.value.series,
)
