/*
 * Keeps each profile's episode resume points as one JSON array string in SharedPreferences, with a
 * separate boolean entry for auto-advance. load decodes a profile's string once and caches the
 * snapshot in memory. save goes through load, merges one record, trims the set by watch time, then
 * updates the cache and the stored string together. clear and clearHistory drop the cache entry as
 * well as the keys, so the next load reads preferences again.
 */
package com.elvimex.tv.data.library

import android.content.Context
import androidx.core.content.edit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local resume points and auto-advance preference per profile. Bounded to the most recently
 * watched episodes to avoid unbounded SharedPreferences growth.
 */
class SharedPreferencesEpisodePlaybackPreferencesRepository(
    context: Context,
) : EpisodePlaybackPreferencesRepository {
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    /**
     * Decoded snapshots keyed by profile id; every method that reads or changes it is
     * synchronized, so it stays in step with the stored string.
     */
    private val memoryCache = mutableMapOf<String, EpisodePlaybackSnapshot>()

    @Synchronized
    override fun load(profileId: String): EpisodePlaybackSnapshot =
        memoryCache.getOrPut(profileId) {
            // A missing, blank or unparseable value gives an empty snapshot, and that empty
            // snapshot is cached too.
            decode(preferences.getString(storageKey(profileId), null))
        }

    /**
     * Read straight from preferences without the cache or the lock; false when no flag has been
     * stored.
     */
    override fun autoAdvanceEnabled(profileId: String): Boolean =
        preferences.getBoolean(autoAdvanceKey(profileId), false)

    override fun setAutoAdvanceEnabled(
        profileId: String,
        enabled: Boolean,
    ) {
        preferences.edit {
            putBoolean(autoAdvanceKey(profileId), enabled)
        }
    }

    @Synchronized
    override fun save(
        profileId: String,
        seriesId: Int,
        episodeId: Int,
        seasonNumber: Int,
        episodeNumber: Int,
        positionMs: Long,
        durationMs: Long,
        watchedAtEpochMs: Long,
    ): EpisodePlaybackSnapshot {
        // Copies the cached map so the previous snapshot is not mutated; calling the synchronized
        // load from here works because JVM monitors are reentrant.
        val current = load(profileId).records.toMutableMap()
        val safeDuration = durationMs.coerceAtLeast(0L)
        // Counts as completed when less than MIN_EPISODE_REMAINING_MS is left, e.g. duration
        // 1,200,000 and position 1,190,000 leave 10,000; an unknown (zero) duration or a zero
        // position never counts.
        val finished = safeDuration > 0L && positionMs > 0L && safeDuration - positionMs < MIN_EPISODE_REMAINING_MS
        val safePosition = positionMs.coerceAtLeast(0L).let {
            // A completed episode resumes from 0; otherwise the position is capped at the
            // duration, e.g. 90,000 with duration 60,000 stores 60,000, and is left uncapped when
            // the duration is 0.
            if (finished) 0L else it.coerceAtMost(safeDuration.takeIf { d -> d > 0L } ?: Long.MAX_VALUE)
        }
        current[EpisodePlaybackKey(seriesId, episodeId)] = EpisodePlaybackRecord(
            seriesId = seriesId,
            episodeId = episodeId,
            seasonNumber = seasonNumber,
            episodeNumber = episodeNumber,
            positionMs = safePosition,
            durationMs = safeDuration,
            lastWatchedEpochMs = watchedAtEpochMs,
            completed = finished,
        )
        // Only the MAX_RECENT_EPISODES newest records by lastWatchedEpochMs survive, so a save
        // carrying an older timestamp than all of them drops its own record.
        val bounded =
            current.values
                .sortedByDescending { it.lastWatchedEpochMs }
                .take(MAX_RECENT_EPISODES)
                .associateBy { EpisodePlaybackKey(it.seriesId, it.episodeId) }
        val snapshot = EpisodePlaybackSnapshot(bounded)
        memoryCache[profileId] = snapshot
        // The edit extension applies asynchronously by default, so the cache, not the stored
        // string, is what later loads see first.
        preferences.edit {
            putString(storageKey(profileId), encode(snapshot))
        }
        return snapshot
    }

    @Synchronized
    override fun clear(profileId: String) {
        // Unlike clearHistory, this also removes the auto-advance flag.
        memoryCache.remove(profileId)
        preferences.edit {
            remove(storageKey(profileId))
            remove(autoAdvanceKey(profileId))
        }
    }

    @Synchronized
    override fun clearHistory(profileId: String) {
        memoryCache.remove(profileId)
        preferences.edit {
            remove(storageKey(profileId))
        }
    }

    private fun storageKey(profileId: String) = "series.$profileId.playback"

    private fun autoAdvanceKey(profileId: String) = "series.$profileId.auto_advance"

    private companion object {
        const val PREFERENCES_NAME = "macaw_episode_playback"
        const val MAX_RECENT_EPISODES = 250

        fun encode(snapshot: EpisodePlaybackSnapshot): String {
            val array = JSONArray()
            // Written newest first, but decode rebuilds a map, so order is not relied on when
            // reading.
            snapshot.records.values.sortedByDescending { it.lastWatchedEpochMs }.forEach { record ->
                array.put(
                    JSONObject()
                        .put("series", record.seriesId)
                        .put("episode", record.episodeId)
                        .put("seasonNumber", record.seasonNumber)
                        .put("episodeNumber", record.episodeNumber)
                        .put("position", record.positionMs)
                        .put("duration", record.durationMs)
                        .put("watched", record.lastWatchedEpochMs)
                        .put("completed", record.completed),
                )
            }
            return array.toString()
        }

        fun decode(encoded: String?): EpisodePlaybackSnapshot {
            if (encoded.isNullOrBlank()) return EpisodePlaybackSnapshot()
            return runCatching {
                val array = JSONArray(encoded)
                val records =
                    buildList {
                        // Non-object entries and entries without a nonnegative series and episode
                        // id are skipped; other missing fields fall back to 0 or false.
                        repeat(array.length()) { index ->
                            val item = array.optJSONObject(index) ?: return@repeat
                            val seriesId = item.optInt("series", -1)
                            val episodeId = item.optInt("episode", -1)
                            if (seriesId < 0 || episodeId < 0) return@repeat
                            add(
                                EpisodePlaybackRecord(
                                    seriesId = seriesId,
                                    episodeId = episodeId,
                                    seasonNumber = item.optInt("seasonNumber", 0),
                                    episodeNumber = item.optInt("episodeNumber", 0),
                                    positionMs = item.optLong("position").coerceAtLeast(0L),
                                    durationMs = item.optLong("duration").coerceAtLeast(0L),
                                    lastWatchedEpochMs = item.optLong("watched").coerceAtLeast(0L),
                                    completed = item.optBoolean("completed", false),
                                ),
                            )
                        }
                    }
                // If the same series and episode pair appears twice, the later array entry wins.
                EpisodePlaybackSnapshot(records.associateBy { EpisodePlaybackKey(it.seriesId, it.episodeId) })
            }.getOrDefault(EpisodePlaybackSnapshot())
        }
    }
}
