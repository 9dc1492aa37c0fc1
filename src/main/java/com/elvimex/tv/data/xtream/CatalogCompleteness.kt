package com.elvimex.tv.data.xtream

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

const val INCOMPLETE_MOVIES_MESSAGE =
    "The movie library couldn't load completely. Please refresh and try again."

const val INCOMPLETE_SERIES_MESSAGE =
    "The series library couldn't load completely. Please refresh and try again."

/**
 * Only "categories present, no movies" counts as suspicious; a catalog with no categories and no
 * movies is accepted as genuinely empty.
 */
fun XtreamMovieCatalog.isSuspiciouslyEmpty(): Boolean = categories.isNotEmpty() && movies.isEmpty()

fun XtreamSeriesCatalog.isSuspiciouslyEmpty(): Boolean = categories.isNotEmpty() && series.isEmpty()

/**
 * Retries once immediately when categories loaded but the movie list is empty. If the
 * retry still returns no items, fails closed with an incomplete-catalog error instead of
 * returning an empty catalog.
 */
suspend fun loadMoviesWithCompletenessCheck(load: suspend () -> XtreamMoviesResult): XtreamMoviesResult {
    // These checks stop a cancelled caller from starting the retry or returning a result.
    currentCoroutineContext().ensureActive()
    val first = load()
    currentCoroutineContext().ensureActive()
    // Errors and plausible catalogs pass straight through; only a suspicious success is retried.
    if (first !is XtreamMoviesResult.Success || !first.catalog.isSuspiciouslyEmpty()) return first
    val retried = load()
    currentCoroutineContext().ensureActive()
    // A retry that errors is returned as-is, not replaced by the incomplete-catalog error.
    return if (retried is XtreamMoviesResult.Success && retried.catalog.isSuspiciouslyEmpty()) {
        XtreamMoviesResult.Error(INCOMPLETE_MOVIES_MESSAGE, XtreamConnectionFailure.INCOMPLETE_CATALOG)
    } else {
        retried
    }
}

/**
 * Series analogue of [loadMoviesWithCompletenessCheck]: retry once, then fail closed only if
 * categories exist but the series list is still empty after the retry.
 */
suspend fun loadSeriesWithCompletenessCheck(load: suspend () -> XtreamSeriesResult): XtreamSeriesResult {
    currentCoroutineContext().ensureActive()
    val first = load()
    currentCoroutineContext().ensureActive()
    if (first !is XtreamSeriesResult.Success || !first.catalog.isSuspiciouslyEmpty()) return first
    val retried = load()
    currentCoroutineContext().ensureActive()
    return if (retried is XtreamSeriesResult.Success && retried.catalog.isSuspiciouslyEmpty()) {
        XtreamSeriesResult.Error(INCOMPLETE_SERIES_MESSAGE, XtreamConnectionFailure.INCOMPLETE_CATALOG)
    } else {
        retried
    }
}
