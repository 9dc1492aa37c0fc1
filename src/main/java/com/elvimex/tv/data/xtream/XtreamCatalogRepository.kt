/*
 * Caches the live, movie and series catalogs of an Xtream account in two tiers, soft references in
 * memory and a disk store, and falls back to network loaders on a miss or a forced refresh. Each
 * catalog kind gets a string key that selects both its memory entry and a per-key Mutex, so
 * network loads of the same kind run one at a time. Movie and series requests also share in-flight
 * work through a coalescer. An isCurrent callback is checked around network work so that
 * superseded requests return the superseded error. Before writing, loadCompleteCatalog takes all
 * three locks in live, movies, series order.
 */
package com.elvimex.tv.data.xtream

import android.content.Context
import com.elvimex.tv.data.library.libraryProfileId
import java.lang.ref.SoftReference
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The checked movie and series sources default to the client's loaders. loadMovies, loadSeries and
 * loadCompleteCatalog call them, while the live catalog always comes from the client directly.
 */
class XtreamCatalogRepository(
    context: Context,
    private val client: XtreamClient,
    refreshAfterMs: Long = 21_600_000L,
    internal val checkedMovieSource: suspend (XtreamCredentials) -> XtreamMoviesResult = client::loadMovies,
    internal val checkedSeriesSource: suspend (XtreamCredentials) -> XtreamSeriesResult = client::loadSeries,
) {
    internal val store = CatalogCacheStore(context)
    /**
     * One Mutex per cache key. getOrPut on a ConcurrentMap inserts with putIfAbsent, so concurrent
     * callers end up sharing the same Mutex.
     */
    internal val locks = ConcurrentHashMap<String, Mutex>()
    /**
     * Values are held through SoftReference, so the garbage collector may drop them under memory
     * pressure. memoryValue then treats a cleared entry as a miss and removes it.
     */
    private val memory = ConcurrentHashMap<String, MemoryEntry>()
    private val libraryRequests = CatalogRequestCoalescer()

    /**
     * Reads memory only, never disk, and reports a suspiciously empty catalog as absent without
     * evicting it.
     */
    fun peekMovies(credentials: XtreamCredentials): XtreamMovieCatalog? =
        memoryValue<XtreamMovieCatalog>(key(credentials, "movies"))?.value?.takeUnless { it.isSuspiciouslyEmpty() }

    fun peekSeries(credentials: XtreamCredentials): XtreamSeriesCatalog? =
        memoryValue<XtreamSeriesCatalog>(key(credentials, "series"))?.value?.takeUnless { it.isSuspiciouslyEmpty() }

    /**
     * Removes disk caches first and then the three memory entries. Existing mutexes stay in locks.
     */
    suspend fun clearProfileCaches(credentials: XtreamCredentials) = withContext(Dispatchers.IO) {
        store.deleteProfileCaches(credentials)
        listOf("live", "movies", "series").forEach { memory.remove(key(credentials, it)) }
    }

    suspend fun loadCatalog(
        credentials: XtreamCredentials,
        forceRefresh: Boolean = false,
        accountAlreadyValidated: Boolean = false,
        isCurrent: () -> Boolean = { true },
    ): XtreamLoadResult {
        val cacheKey = key(credentials, "live")
        // The fast path runs without the lock. A disk hit is remembered with its stored save time,
        // so promoting it to memory does not make it look newer.
        if (!forceRefresh) {
            memoryValue<XtreamCatalog>(cacheKey)?.let { return XtreamLoadResult.Success(XtreamSession(credentials, it.value)) }
            withContext(Dispatchers.IO) { store.loadLive(credentials) }?.let {
                remember(cacheKey, it.value, it.savedAtEpochMs)
                return XtreamLoadResult.Success(XtreamSession(credentials, it.value))
            }
        }
        val mutex = locks.getOrPut(cacheKey) { Mutex() }
        mutex.withLock {
            // Second check after waiting on the lock: another caller may have filled memory
            // meanwhile. Only memory is checked again here, not disk.
            if (!forceRefresh) {
                memoryValue<XtreamCatalog>(cacheKey)?.let { return XtreamLoadResult.Success(XtreamSession(credentials, it.value)) }
            }
            val result = when (val loaded = client.loadCatalog(credentials, accountAlreadyValidated)) {
                is XtreamLoadResult.Error -> return loaded
                is XtreamLoadResult.Success -> loaded
            }
            // If superseded after the network call, the error is returned before anything is
            // cached.
            if (!isCurrent()) return XtreamLoadResult.Error(PlaylistServerSelector.SUPERSEDED_MESSAGE)
            val catalog = result.session.catalog
            remember(cacheKey, catalog)
            saveCache { store.saveLive(credentials, catalog) }
            // Both branches return the loaded result. Only pruning of stored sources depends on
            // the request still being current after the save.
            return if (isCurrent()) {
                withContext(Dispatchers.IO) { store.pruneSources(credentials) }
                result
            } else {
                result
            }
        }
    }

    /**
     * Memory first, then disk. A suspiciously empty catalog from either tier counts as a miss, and
     * a valid disk hit is promoted to memory with its original save time.
     */
    internal suspend fun usableMovies(credentials: XtreamCredentials): XtreamMovieCatalog? {
        peekMovies(credentials)?.let { return it }
        return withContext(Dispatchers.IO) { store.loadMovies(credentials) }
            ?.takeUnless { it.value.isSuspiciouslyEmpty() }
            ?.also { remember(key(credentials, "movies"), it.value, it.savedAtEpochMs) }
            ?.value
    }

    suspend fun loadMovies(
        credentials: XtreamCredentials,
        forceRefresh: Boolean = false,
        isCurrent: () -> Boolean = { true },
        requestGeneration: Long = 0L,
    ): XtreamMoviesResult {
        if (!isCurrent()) return XtreamMoviesResult.Error(PlaylistServerSelector.SUPERSEDED_MESSAGE)
        val cacheKey = key(credentials, "movies")
        // Only calls that match on every element share one run. For example, a forced and an
        // unforced call for the same account, or two request generations, load separately.
        val coalesceKey = listOf(cacheKey, credentials.username, credentials.password, forceRefresh, requestGeneration)
        val result = libraryRequests.run(coalesceKey) {
            if (!forceRefresh) {
                usableMovies(credentials)?.let { return@run XtreamMoviesResult.Success(it) }
            }
            // The cache is not checked again inside the lock, so every holder that gets this far
            // calls the source.
            locks.getOrPut(cacheKey) { Mutex() }.withLock {
                val loaded = checkedMovieSource(credentials)
                // Errors and results that are no longer current are returned uncached.
                if (loaded is XtreamMoviesResult.Success && isCurrent()) {
                    remember(cacheKey, loaded.catalog)
                    saveCache { store.saveMovies(credentials, loaded.catalog) }
                }
                loaded
            }
        }
        // Checked again because a coalesced result may come from a run another caller started.
        return if (isCurrent()) result else XtreamMoviesResult.Error(PlaylistServerSelector.SUPERSEDED_MESSAGE)
    }

    /**
     * Same two-tier lookup as usableMovies, for series.
     */
    internal suspend fun usableSeries(credentials: XtreamCredentials): XtreamSeriesCatalog? {
        peekSeries(credentials)?.let { return it }
        return withContext(Dispatchers.IO) { store.loadSeries(credentials) }
            ?.takeUnless { it.value.isSuspiciouslyEmpty() }
            ?.also { remember(key(credentials, "series"), it.value, it.savedAtEpochMs) }
            ?.value
    }

    suspend fun loadSeries(
        credentials: XtreamCredentials,
        forceRefresh: Boolean = false,
        isCurrent: () -> Boolean = { true },
        requestGeneration: Long = 0L,
    ): XtreamSeriesResult {
        // Mirrors loadMovies step for step, using the series source and keys.
        if (!isCurrent()) return XtreamSeriesResult.Error(PlaylistServerSelector.SUPERSEDED_MESSAGE)
        val cacheKey = key(credentials, "series")
        val coalesceKey = listOf(cacheKey, credentials.username, credentials.password, forceRefresh, requestGeneration)
        val result = libraryRequests.run(coalesceKey) {
            if (!forceRefresh) {
                usableSeries(credentials)?.let { return@run XtreamSeriesResult.Success(it) }
            }
            locks.getOrPut(cacheKey) { Mutex() }.withLock {
                val loaded = checkedSeriesSource(credentials)
                if (loaded is XtreamSeriesResult.Success && isCurrent()) {
                    remember(cacheKey, loaded.catalog)
                    saveCache { store.saveSeries(credentials, loaded.catalog) }
                }
                loaded
            }
        }
        return if (isCurrent()) result else XtreamSeriesResult.Error(PlaylistServerSelector.SUPERSEDED_MESSAGE)
    }

    /**
     * downloadCompleteCatalog receives three loaders and a commit lambda. The lambda returns true
     * only when the snapshot was written to disk and memory.
     */
    suspend fun loadCompleteCatalog(
        credentials: XtreamCredentials,
        accountAlreadyValidated: Boolean = true,
        isCurrent: () -> Boolean = { true },
    ): XtreamLoadResult = downloadCompleteCatalog(
        isCurrent,
        { client.loadCatalog(credentials, accountAlreadyValidated) },
        { checkedMovieSource(credentials) },
        { checkedSeriesSource(credentials) },
        { snapshot ->
            locks.getOrPut(key(credentials, "live")) { Mutex() }.withLock {
                // Locks nest in the fixed order live, movies, series. Code that holds more than
                // one of them needs the same order to avoid deadlock.
                locks.getOrPut(key(credentials, "movies")) { Mutex() }.withLock {
                    locks.getOrPut(key(credentials, "series")) { Mutex() }.withLock {
                        // The labelled return leaves the innermost withLock, and its false becomes
                        // the value of the whole nested block.
                        if (!isCurrent()) return@withLock false
                        saveCache {
                            store.saveLive(credentials, snapshot.session.catalog)
                            store.saveMovies(credentials, snapshot.movies)
                            store.saveSeries(credentials, snapshot.series)
                            if (isCurrent()) store.pruneSources(credentials)
                        }
                        // Re-checked after the disk writes. If superseded during the save, the
                        // files are written but the memory entries keep their old values.
                        if (!isCurrent()) return@withLock false
                        remember(key(credentials, "live"), snapshot.session.catalog)
                        remember(key(credentials, "movies"), snapshot.movies)
                        remember(key(credentials, "series"), snapshot.series)
                        true
                    }
                }
            }
        },
    )

    /**
     * The save body runs on the IO dispatcher inside saveCacheWithLogging.
     */
    internal suspend fun saveCache(save: () -> Unit) = withContext(Dispatchers.IO) {
        saveCacheWithLogging(save)
    }

    /**
     * savedAt defaults to the current time for fresh network data. Disk promotions pass the stored
     * time instead.
     */
    internal fun remember(key: String, value: Any, savedAt: Long = System.currentTimeMillis()) {
        memory[key] = MemoryEntry(SoftReference(value), savedAt)
    }

    /**
     * The cast is unchecked because of type erasure. A caller asking for the wrong type under a
     * key fails with ClassCastException where the value is used, not here.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> memoryValue(key: String): CachedCatalog<T>? {
        val entry = memory[key] ?: return null
        val value = entry.reference.get() ?: run {
            memory.remove(key)
            return null
        }
        return CachedCatalog(value as T, entry.savedAtEpochMs)
    }

    private fun key(credentials: XtreamCredentials, type: String): String =
        "${libraryProfileId(credentials)}:$type:${credentials.serverUrl.cacheSourceServerUrl()}"

    private fun String.cacheSourceServerUrl(): String =
        trim().trimEnd('/').lowercase(Locale.ROOT)

    private data class MemoryEntry(
        val reference: SoftReference<Any>,
        val savedAtEpochMs: Long,
    )

    private companion object {
        @Deprecated("No longer used.")
        const val DEFAULT_REFRESH_AFTER_MS = 21_600_000L
    }
}
