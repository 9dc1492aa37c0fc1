/*
 * Loads the movie and series catalogs for global search concurrently, skipping any catalog already
 * in state, then writes each result into Compose state. Movies are awaited first, so the series
 * result is applied only after the movie result. A catalog's loading flag is cleared only when
 * that catalog was actually fetched.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState
import com.elvimex.tv.data.xtream.XtreamMovieCatalog
import com.elvimex.tv.data.xtream.XtreamMoviesResult
import com.elvimex.tv.data.xtream.XtreamSeriesCatalog
import com.elvimex.tv.data.xtream.XtreamSeriesResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.loadGlobalSearchCatalogs(
    movies: MutableState<XtreamMovieCatalog?>,
    loadMovies: suspend () -> XtreamMoviesResult,
    series: MutableState<XtreamSeriesCatalog?>,
    loadSeries: suspend () -> XtreamSeriesResult,
    movieLoadFailed: MutableState<Boolean>,
    loadingMovies: MutableState<Boolean>,
    seriesLoadFailed: MutableState<Boolean>,
    loadingSeries: MutableState<Boolean>,
) {
    // A non-null catalog means no request starts, and its failure and loading flags stay
    // untouched.
    val movieDeferred = if (movies.value == null) {
        async { loadMovies() }
    } else {
        null
    }
    val seriesDeferred = if (series.value == null) {
        async { loadSeries() }
    } else {
        null
    }

    movieDeferred?.await()?.let { result ->
        when (result) {
            is XtreamMoviesResult.Success -> movies.value = result.catalog
            is XtreamMoviesResult.Error -> {
                // An error can still carry a retained catalog, which replaces the current state.
                // The failure flag is set either way.
                result.retainedCatalog?.let { movies.value = it }
                movieLoadFailed.value = true
            }
        }
        loadingMovies.value = false
    }

    seriesDeferred?.await()?.let { result ->
        when (result) {
            is XtreamSeriesResult.Success -> series.value = result.catalog
            is XtreamSeriesResult.Error -> {
                result.retainedCatalog?.let { series.value = it }
                seriesLoadFailed.value = true
            }
        }
        loadingSeries.value = false
    }
}
