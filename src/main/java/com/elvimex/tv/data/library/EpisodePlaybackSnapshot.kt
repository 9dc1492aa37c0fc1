package com.elvimex.tv.data.library

data class EpisodePlaybackSnapshot(
    val records: Map<EpisodePlaybackKey, EpisodePlaybackRecord> = emptyMap(),
) {
    /**
     * Series ids sorted by most‑recently‑watched episode that belongs to that
     * series, newest first.
     */
    fun getRecentlyWatchedSeriesIds(): List<Int> {
        // groupBy never yields an empty group, so every series keeps one entry: its newest record,
        // or the first one met on a tie.
        return records.values
            .groupBy { it.seriesId }
            .mapNotNull { (_, seriesRecords) ->
                seriesRecords.maxByOrNull { it.lastWatchedEpochMs }
            }
            .sortedByDescending { it.lastWatchedEpochMs }
            .map { it.seriesId }
    }

    /**
     * Null when this exact series and episode pair has no record.
     */
    fun record(seriesId: Int, episodeId: Int): EpisodePlaybackRecord? {
        return records[EpisodePlaybackKey(seriesId = seriesId, episodeId = episodeId)]
    }

    /**
     * Return the most-recently-watched [EpisodePlaybackRecord] for the given series.
     */
    fun latestForSeries(seriesId: Int): EpisodePlaybackRecord? {
        // Null when the series has no records; on equal timestamps the first record met wins.
        return records.values
            .asSequence()
            .filter { it.seriesId == seriesId }
            .maxByOrNull { it.lastWatchedEpochMs }
    }
}
