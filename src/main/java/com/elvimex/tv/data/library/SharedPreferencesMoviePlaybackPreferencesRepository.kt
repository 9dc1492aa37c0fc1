/*
 * Keeps per-profile movie resume positions in SharedPreferences as a JSON array string, with an
 * in-memory map in front of it. load decodes a profile's stored string once and caches the result.
 * save goes through load, merges one record, trims the set to the most recently watched
 * MAX_RECENT_MOVIES, and then updates both the cache and storage. clear drops both, and the three
 * public methods are synchronized on the instance so cache updates and the read-modify-write in
 * save do not interleave.
 */
package com.elvimex.tv.data.library

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class SharedPreferencesMoviePlaybackPreferencesRepository(context: Context) :
    MoviePlaybackPreferencesRepository {
    private val preferences =
        context.applicationContext.getSharedPreferences(
            PREFERENCES_NAME,
            Context.MODE_PRIVATE,
        )
    /**
     * Once a profile is cached, later loads never reread preferences, so edits to this preference
     * file made outside this instance go unseen.
     */
    private val memoryCache = mutableMapOf<String, MoviePlaybackSnapshot>()

    @Synchronized
    override fun load(profileId: String): MoviePlaybackSnapshot = memoryCache.getOrPut(profileId) {
        decode(preferences.getString(storageKey(profileId), null))
    }

    @Synchronized
    override fun save(
        profileId: String,
        movieId: Int,
        positionMs: Long,
        durationMs: Long,
        watchedAtEpochMs: Long,
    ): MoviePlaybackSnapshot {
        // Calling the synchronized load from inside save is fine because JVM monitors are
        // reentrant for the thread that already holds them.
        val current = load(profileId)
        val records = current.records.toMutableMap()
        val safeDuration = durationMs.coerceAtLeast(0L)
        val safePosition = positionMs.coerceAtLeast(0L)
        // Within the last minute of a known duration the movie counts as finished and restarts from zero.
        val effectivePosition =
            if (safeDuration > 0L && safeDuration - safePosition < MIN_REMAINING_MS) {
                0L
            } else {
                // With an unknown duration of 0 the cap becomes Long.MAX_VALUE, so a position such
                // as 90000 is stored unchanged.
                safePosition.coerceAtMost(safeDuration.takeIf { it > 0L } ?: Long.MAX_VALUE)
            }
        // Assigning by movieId replaces any earlier record for the same movie, so each movie
        // appears at most once.
        records[movieId] =
            MoviePlaybackRecord(
                movieId = movieId,
                positionMs = effectivePosition,
                durationMs = safeDuration,
                lastWatchedEpochMs = watchedAtEpochMs,
            )
        // With 101 records, sorting newest-first and taking 100 drops the one with the oldest
        // lastWatchedEpochMs.
        val snapshot =
            MoviePlaybackSnapshot(
                records =
                records.values
                    .sortedByDescending(MoviePlaybackRecord::lastWatchedEpochMs)
                    .take(MAX_RECENT_MOVIES)
                    .associateBy(MoviePlaybackRecord::movieId),
            )
        // The cache is set before the asynchronous apply, so later loads see the new snapshot
        // before the disk write finishes.
        memoryCache[profileId] = snapshot
        preferences.edit().putString(storageKey(profileId), encode(snapshot)).apply()
        return snapshot
    }

    @Synchronized
    override fun clear(profileId: String) {
        memoryCache.remove(profileId)
        preferences.edit().remove(storageKey(profileId)).apply()
    }

    private fun storageKey(profileId: String): String = "movie.$profileId.playback"

    private companion object {
        const val PREFERENCES_NAME = "macaw_movie_playback"
        const val MAX_RECENT_MOVIES = 100

        /**
         * Records are written newest first under the keys id, position, duration and watched,
         * which are the same keys decode reads back.
         */
        fun encode(snapshot: MoviePlaybackSnapshot): String {
            val array = JSONArray()
            snapshot.records.values
                .sortedByDescending(MoviePlaybackRecord::lastWatchedEpochMs)
                .forEach { record ->
                    array.put(
                        JSONObject()
                            .put("id", record.movieId)
                            .put("position", record.positionMs)
                            .put("duration", record.durationMs)
                            .put("watched", record.lastWatchedEpochMs),
                    )
                }
            return array.toString()
        }

        fun decode(encoded: String?): MoviePlaybackSnapshot {
            if (encoded.isNullOrBlank()) return MoviePlaybackSnapshot()
            // Any exception, such as malformed JSON rejected by the JSONArray constructor, yields
            // an empty snapshot instead of propagating.
            return runCatching {
                val array = JSONArray(encoded)
                val records =
                    buildList {
                        for (index in 0 until array.length()) {
                            // Entries that are not objects are skipped rather than failing the
                            // whole list.
                            val item = array.optJSONObject(index) ?: continue
                            val movieId = item.optInt("id", -1)
                            // A missing id reads as -1, so entries without a usable id are
                            // dropped. Missing numeric fields read as 0, and negative values are
                            // clamped to 0.
                            if (movieId < 0) continue
                            add(
                                MoviePlaybackRecord(
                                    movieId = movieId,
                                    positionMs = item.optLong("position").coerceAtLeast(0L),
                                    durationMs = item.optLong("duration").coerceAtLeast(0L),
                                    lastWatchedEpochMs = item.optLong("watched").coerceAtLeast(0L),
                                ),
                            )
                        }
                    }
                // If a movie id occurs twice, associateBy keeps the later entry.
                MoviePlaybackSnapshot(records = records.associateBy(MoviePlaybackRecord::movieId))
            }.getOrDefault(MoviePlaybackSnapshot())
        }
    }
}
