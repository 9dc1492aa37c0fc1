/*
 * Serves per-channel catch-up schedules from an in-memory map, falling back to a persistent cache
 * store, and refreshes them from the Xtream client. Both reads and refreshes trim programs to an
 * archive window that ends now and reaches back the channel's catch-up days, capped at two days.
 * Entries are keyed by library profile id plus channel id. Map access is synchronized because work
 * runs on the IO dispatcher. isStale lets a caller decide whether a cached schedule is older than
 * six hours and should be refreshed.
 */
package com.elvimex.tv.data.xtream

import android.content.Context
import com.elvimex.tv.data.library.libraryProfileId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class XtreamCatchupRepository(
    context: Context,
    private val client: XtreamClient,
    private val cache: CatchupCacheStore = CatchupCacheStore(context),
) {
    // Access-ordered LRU cache holding at most 16 schedules.
    private val memory = object : LinkedHashMap<String, CachedCatchupSchedule>(16, 0.75f, true) {
        // Returning true after an insert evicts the least recently accessed entry, so a 17th key
        // drops the oldest.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CachedCatchupSchedule>?): Boolean {
            return size > 16
        }
    }

    /**
     * Returns null when neither memory nor the store has a schedule, or when the store load
     * throws.
     */
    suspend fun cached(credentials: XtreamCredentials, channel: XtreamChannel): CachedCatchupSchedule? =
        withContext(Dispatchers.IO) {
            val nowSeconds = System.currentTimeMillis() / 1000L
            val earliest = archiveStart(channel, nowSeconds)
            val memoryKey = key(credentials, channel.id)
            // A memory hit is re-filtered against the current window so programs that aged out are
            // hidden, while the stored entry keeps its full list.
            synchronized(memory) { memory[memoryKey] }?.let { schedule ->
                return@withContext schedule.copy(
                    programs = schedule.programs.inArchiveWindow(earliest, nowSeconds),
                )
            }
            // A store result is put into memory so the next call for this key avoids the store.
            runCatching {
                cache.load(
                    profileId = libraryProfileId(credentials),
                    channelId = channel.id,
                    earliestEpochSeconds = earliest,
                    latestEpochSeconds = nowSeconds,
                )
            }.getOrNull()?.also { schedule ->
                synchronized(memory) { memory[memoryKey] = schedule }
            }
        }

    suspend fun refresh(credentials: XtreamCredentials, channel: XtreamChannel): XtreamCatchupResult =
        withContext(Dispatchers.IO) {
            val nowMs = System.currentTimeMillis()
            val nowSeconds = nowMs / 1000L
            val earliest = archiveStart(channel, nowSeconds)
            // Client errors pass through unchanged and leave both caches untouched.
            when (val result = client.loadCatchupSchedule(credentials, channel)) {
                is XtreamCatchupResult.Error -> result
                is XtreamCatchupResult.Success -> {
                    val programs = result.programs.inArchiveWindow(earliest, nowSeconds)
                    val schedule = CachedCatchupSchedule(programs, nowMs)
                    // A failed persistent write is ignored; the memory cache and the returned
                    // result still get the new programs.
                    runCatching {
                        cache.replace(
                            profileId = libraryProfileId(credentials),
                            channelId = channel.id,
                            programs = programs,
                            refreshedAt = nowMs,
                        )
                    }
                    synchronized(memory) { memory[key(credentials, channel.id)] = schedule }
                    XtreamCatchupResult.Success(programs)
                }
            }
        }

    /**
     * A null schedule counts as stale; otherwise stale once 21,600,000 ms have passed since its
     * refresh.
     */
    fun isStale(schedule: CachedCatchupSchedule?): Boolean {
        if (schedule == null) return true
        return System.currentTimeMillis() - schedule.refreshedAtEpochMs >= REFRESH_INTERVAL_MS
    }

    private fun archiveStart(channel: XtreamChannel, nowSeconds: Long): Long {
        // Example: catchupDays 0 becomes 1 day, 86,400 s; 7 days gives 604,800 s, capped to
        // 172,800 s.
        val days = channel.catchupDays.coerceAtLeast(1)
        val requested = days.toLong() * 86_400L
        return nowSeconds - minOf(MAX_RETENTION_SECONDS, requested)
    }

    private fun List<XtreamCatchupProgram>.inArchiveWindow(
        earliest: Long,
        latest: Long,
    ): List<XtreamCatchupProgram> = filter {
        // Programs still airing end after now and are dropped; the rest are sorted newest first.
        it.startEpochSeconds >= earliest && it.endEpochSeconds <= latest
    }.sortedByDescending { it.startEpochSeconds }

    private fun key(credentials: XtreamCredentials, channelId: Int): String =
        "${libraryProfileId(credentials)}:$channelId"

    companion object {
        /**
         * Two days, 172,800 seconds.
         */
        const val MAX_RETENTION_SECONDS = 2L * 24L * 60L * 60L
        const val REFRESH_INTERVAL_MS = 6L * 60L * 60L * 1000L
    }
}
