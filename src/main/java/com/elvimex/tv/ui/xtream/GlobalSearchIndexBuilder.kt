/*
 * Builds a search index from one snapshot of Compose state: the session's live catalog, the movie
 * and series catalogs (null if not yet loaded), the current program titles and the excluded
 * category ids.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState
import com.elvimex.tv.data.library.LiveSearchScope
import com.elvimex.tv.data.xtream.XtreamMovieCatalog
import com.elvimex.tv.data.xtream.XtreamSeriesCatalog
import com.elvimex.tv.data.xtream.XtreamSession

/**
 * Every state is read once, at the call, so later changes show up only in an index built again.
 * includeCurrentPrograms is true only for CHANNEL_NAMES_AND_CURRENT_PROGRAMS.
 */
internal suspend fun buildGlobalSearchIndex(
    session: XtreamSession,
    excludedLiveCategoryIds: Set<String>,
    excludedMovieCategoryIds: Set<String>,
    excludedSeriesCategoryIds: Set<String>,
    movies: MutableState<XtreamMovieCatalog?>,
    series: MutableState<XtreamSeriesCatalog?>,
    currentProgramTitles: MutableState<Map<Int, String>>,
    liveSearchScope: MutableState<LiveSearchScope>,
): CatalogSearchIndex = buildCatalogSearchIndex(
    liveCatalog = session.catalog,
    movieCatalog = movies.value,
    seriesCatalog = series.value,
    currentProgramTitles = currentProgramTitles.value,
    includeCurrentPrograms = liveSearchScope.value == LiveSearchScope.CHANNEL_NAMES_AND_CURRENT_PROGRAMS,
    excludedLiveCategoryIds = excludedLiveCategoryIds,
    excludedMovieCategoryIds = excludedMovieCategoryIds,
    excludedSeriesCategoryIds = excludedSeriesCategoryIds,
)
