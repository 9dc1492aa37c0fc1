/*
 * Keeps each profile's recently watched live channels as a JSON array string in SharedPreferences
 * behind an in-memory cache. load decodes once per profile; record merges one channel's timestamp
 * through load, keeps the newest MAX_RECENT_CHANNELS, and writes the cache and the stored string
 * together; clear drops both. All three public methods are synchronized on the instance.
 */
package com.elvimex.tv.data.library

import android.content.Context
import androidx.core.content.edit
import org.json.JSONArray
import org.json.JSONObject

class SharedPreferencesLivePlaybackPreferencesRepository(
    context: Context,
) : LivePlaybackPreferencesRepository {
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    /**
     * Decoded snapshots keyed by profile id, kept in step with the stored string under the
     * instance lock.
     */
    private val memoryCache = mutableMapOf<String, LivePlaybackSnapshot>()

    @Synchronized
    override fun load(profileId: String): LivePlaybackSnapshot =
        memoryCache.getOrPut(profileId) {
            decode(preferences.getString(storageKey(profileId), null))
        }

    @Synchronized
    override fun record(
        profileId: String,
        channelId: Int,
        watchedAtEpochMs: Long,
    ): LivePlaybackSnapshot {
        val current = load(profileId).records.toMutableMap()
        // Watching a channel again replaces its earlier timestamp, so each channel id appears
        // once.
        current[channelId] = LivePlaybackRecord(channelId = channelId, lastWatchedEpochMs = watchedAtEpochMs)
        // With 100 channels stored, recording a new channel with the newest timestamp evicts the
        // one with the oldest.
        val bounded =
            current.values
                .sortedByDescending { it.lastWatchedEpochMs }
                .take(MAX_RECENT_CHANNELS)
                .associateBy { it.channelId }
        val snapshot = LivePlaybackSnapshot(bounded)
        memoryCache[profileId] = snapshot
        // Written asynchronously by default; the cache already holds the new snapshot.
        preferences.edit {
            putString(storageKey(profileId), encode(snapshot))
        }
        return snapshot
    }

    @Synchronized
    override fun clear(profileId: String) {
        memoryCache.remove(profileId)
        preferences.edit {
            remove(storageKey(profileId))
        }
    }

    private fun storageKey(profileId: String) = "live.$profileId.playback"

    private companion object {
        const val PREFERENCES_NAME = "macaw_live_playback"
        const val MAX_RECENT_CHANNELS = 100

        fun encode(snapshot: LivePlaybackSnapshot): String {
            val array = JSONArray()
            // Written newest first; decode turns the entries back into a map, so order is not
            // needed.
            snapshot.records.values.sortedByDescending { it.lastWatchedEpochMs }.forEach { record ->
                array.put(
                    JSONObject()
                        .put("id", record.channelId)
                        .put("watched", record.lastWatchedEpochMs),
                )
            }
            return array.toString()
        }

        fun decode(encoded: String?): LivePlaybackSnapshot {
            if (encoded.isNullOrBlank()) return LivePlaybackSnapshot()
            return runCatching {
                val array = JSONArray(encoded)
                val records =
                    buildList {
                        repeat(array.length()) { index ->
                            val item = array.optJSONObject(index) ?: return@repeat
                            // Entries with a missing or negative id are skipped; a missing
                            // timestamp becomes 0.
                            val channelId = item.optInt("id", -1).takeIf { it >= 0 } ?: return@repeat
                            add(
                                LivePlaybackRecord(
                                    channelId = channelId,
                                    lastWatchedEpochMs = item.optLong("watched", 0L).coerceAtLeast(0L),
                                ),
                            )
                        }
                    }
                // If an id repeats, the later array entry wins; any parse failure falls back to an
                // empty snapshot.
                LivePlaybackSnapshot(records.associateBy { it.channelId })
            }.getOrDefault(LivePlaybackSnapshot())
        }
    }
}
