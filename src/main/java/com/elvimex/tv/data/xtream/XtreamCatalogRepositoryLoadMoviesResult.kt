/*
 * Loads the movie catalog for one set of credentials, returning a usable cached catalog unless
 * forceRefresh is set. A Mutex per key in repository.locks serializes fetches, and a second cache
 * peek inside the lock reuses a catalog another caller just stored. isCurrent is checked again
 * after the fetch, so a superseded request returns an error and saves nothing.
 */
package com.elvimex.tv.data.xtream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

private class XtreamCatalogRepositoryLoadMoviesResult(
    private val forceRefresh: Boolean,
    private val repository: XtreamCatalogRepository,
    private val credentials: XtreamCredentials,
    private val key: String,
    private val isCurrent: () -> Boolean,
) : suspend () -> XtreamMoviesResult {

    override suspend operator fun invoke(): XtreamMoviesResult {
        if (!this.forceRefresh) {
            val usable = this.repository.usableMovies(this.credentials)
            if (usable != null) return XtreamMoviesResult.Success(usable)
        }
        // getOrPut creates one Mutex per key, so later callers with the same key wait on the same
        // lock.
        val checkLock = this.repository.locks.getOrPut(this.key) { Mutex() }
        checkLock.lock()
        try {
            // This check follows lock acquisition because the wait may outlast the request.
            if (!this.isCurrent()) return XtreamMoviesResult.Error(PlaylistServerSelector.SUPERSEDED_MESSAGE)
            if (!this.forceRefresh) {
                val cached = this.repository.peekMovies(this.credentials)
                if (cached != null) return XtreamMoviesResult.Success(cached)
            }
            // On success the catalog is remembered and saved before pruning; on error,
            // retainedCatalog holds whatever usableMovies still returns, possibly null.
            return when (val result = this.repository.checkedMovieSource(this.credentials)) {
                is XtreamMoviesResult.Success -> if (!this.isCurrent()) {
                    XtreamMoviesResult.Error(PlaylistServerSelector.SUPERSEDED_MESSAGE)
                } else {
                    this.repository.remember(this.key, result.catalog)
                    this.repository.saveCache {
                        this.repository.store.saveMovies(this.credentials, result.catalog)
                    }
                    if (this.isCurrent()) {
                        withContext(Dispatchers.IO) {
                            repository.store.pruneSources(credentials)
                        }
                    }
                    result
                }
                is XtreamMoviesResult.Error -> result.copy(
                    retainedCatalog = this.repository.usableMovies(this.credentials),
                )
            }
        } finally {
            // The finally block releases the lock on every exit, including exceptions and
            // cancellation.
            checkLock.unlock()
        }
    }
}
