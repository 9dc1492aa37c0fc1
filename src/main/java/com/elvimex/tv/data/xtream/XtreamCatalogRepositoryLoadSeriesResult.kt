/*
 * Loads the series catalog for one server. Unless forced, a usable cached catalog returns at once;
 * otherwise loads of the same key wait on a shared mutex, and a fetched catalog is remembered,
 * saved and followed by source pruning.
 */
package com.elvimex.tv.data.xtream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal suspend fun XtreamCatalogRepository.loadSeriesResult(
    forceRefresh: Boolean,
    credentials: XtreamCredentials,
    key: String,
    isCurrent: () -> Boolean
): XtreamSeriesResult {
    if (!forceRefresh) {
        usableSeries(credentials)?.let { return XtreamSeriesResult.Success(it) }
    }
    // One lock per catalog key so concurrent loads of the same server do not overlap.
    val mutex = locks.getOrPut(key) { Mutex() }
    mutex.withLock {
        // A newer selection may have replaced this load while it waited for the lock, so it stops
        // here.
        if (!isCurrent()) return XtreamSeriesResult.Error(PlaylistServerSelector.SUPERSEDED_MESSAGE)
        if (!forceRefresh) {
            // A second cache check inside the lock lets a load that finished during the wait be
            // reused without fetching.
            peekSeries(credentials)?.let { return XtreamSeriesResult.Success(it) }
        }
        // On failure, any usable series catalog still held is attached as retainedCatalog.
        return when (val result = checkedSeriesSource(credentials)) {
            is XtreamSeriesResult.Success -> {
                if (!isCurrent()) return XtreamSeriesResult.Error(PlaylistServerSelector.SUPERSEDED_MESSAGE)
                remember(key, result.catalog)
                saveCache { store.saveSeries(credentials, result.catalog) }
                // Pruning runs on the IO dispatcher and is skipped if the load was superseded
                // during the save.
                if (isCurrent()) withContext(Dispatchers.IO) { store.pruneSources(credentials) }
                result
            }
            is XtreamSeriesResult.Error -> result.copy(retainedCatalog = usableSeries(credentials))
        }
    }
}
