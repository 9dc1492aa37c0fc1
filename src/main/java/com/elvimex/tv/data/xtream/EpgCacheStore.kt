/*
 * Caches program guide listings per profile and source in SQLite, with one metadata row per pair
 * that records refresh times, the last error, counts and which generation of rows is live. Readers
 * see only rows whose generation equals the active generation in epg_metadata, or 0 when no
 * metadata row exists. A staged refresh calls beginStagedRefresh, then stagePrograms with the same
 * generation, then completeStagedRefresh to publish or failStagedRefresh to discard, and
 * deleteRetiredGenerationBatch then removes older generations in bounded batches. upsertPrograms
 * and completeFullRefresh instead write into and prune the active generation in place. Every
 * database access runs under the instance's monitor, and cleanupAfterRefresh also takes a lock
 * shared by all instances.
 */
package com.elvimex.tv.data.xtream

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The helper and the preferences both use the application context, and databaseName lets several
 * stores live side by side, each with its own cleanup schedule.
 */
class EpgCacheStore(
    context: Context,
    databaseName: String = DATABASE_NAME,
) : SQLiteOpenHelper(context.applicationContext, databaseName, null, DATABASE_VERSION) {
    private val maintenancePreferences = context.applicationContext
        .getSharedPreferences("macaw_epg_maintenance", Context.MODE_PRIVATE)
    /**
     * The key holds the absolute database path, so stores opened with different database names
     * keep separate cleanup times in one preference file.
     */
    private val cleanupAttemptKey = "cleanup:${context.getDatabasePath(databaseName).absolutePath}"

    override fun onCreate(database: SQLiteDatabase) {
        createTables(database)
    }

    /**
     * Any version change drops every cached listing and all metadata and rebuilds the schema, so
     * nothing is migrated and the next refresh must refill the cache.
     */
    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        database.execSQL("DROP INDEX IF EXISTS epg_programs_window")
        database.execSQL("DROP TABLE IF EXISTS epg_programs")
        database.execSQL("DROP TABLE IF EXISTS epg_staging")
        database.execSQL("DROP TABLE IF EXISTS epg_metadata")
        createTables(database)
    }

    private fun createTables(database: SQLiteDatabase) {
        // program_id is not in the primary key, so two programs on one channel with identical
        // start and end in one generation replace each other under INSERT OR REPLACE.
        database.execSQL(
            """CREATE TABLE IF NOT EXISTS epg_programs (
                profile_id TEXT NOT NULL,
                source_id TEXT NOT NULL,
                generation INTEGER NOT NULL,
                channel_id INTEGER NOT NULL,
                program_id TEXT NOT NULL,
                title TEXT NOT NULL,
                description TEXT NOT NULL,
                start_epoch INTEGER NOT NULL,
                end_epoch INTEGER NOT NULL,
                updated_at INTEGER NOT NULL,
                PRIMARY KEY (profile_id, source_id, generation, channel_id, start_epoch, end_epoch)
            )""",
        )
        // Column order follows loadPrograms' filter: equality on profile, source, generation and
        // channel, then the range test on end_epoch.
        database.execSQL(
            "CREATE INDEX IF NOT EXISTS epg_programs_window ON epg_programs(profile_id, source_id, generation, channel_id, end_epoch, start_epoch)",
        )
        // A zero full_refresh_at or full_attempt_at means never, since status turns values of 0 or
        // below into null.
        database.execSQL(
            """CREATE TABLE IF NOT EXISTS epg_metadata (
                profile_id TEXT NOT NULL,
                source_id TEXT NOT NULL,
                full_refresh_at INTEGER NOT NULL,
                full_attempt_at INTEGER NOT NULL,
                last_error TEXT,
                matched_channel_count INTEGER NOT NULL DEFAULT 0,
                program_count INTEGER NOT NULL DEFAULT 0,
                active_generation INTEGER NOT NULL DEFAULT 0,
                PRIMARY KEY (profile_id, source_id)
            )""",
        )
    }

    @Synchronized
    fun loadPrograms(
        profileId: String,
        channelIds: Collection<Int>,
        earliestEpochSeconds: Long,
        latestEpochSeconds: Long,
        sourceId: String = PROVIDER_SOURCE_ID,
    ): Map<Int, List<XtreamProgram>> {
        // Returns before any database or transaction is opened.
        if (channelIds.isEmpty()) return emptyMap()
        val database = readableDatabase
        // The active generation lookup and every chunk query run inside one transaction, so all
        // chunks are read against the same generation.
        database.beginTransactionNonExclusive()
        return try {
            val generation = activeGeneration(profileId, sourceId)
            val result = mutableMapOf<Int, MutableList<XtreamProgram>>()
            // distinct drops repeated ids, and each chunk binds at most 800 ids plus five fixed
            // values; 2000 ids, for example, become queries of 800, 800 and 400 merged into one
            // map.
            channelIds.distinct().chunked(SQLITE_CHANNEL_QUERY_SIZE).forEach { chunk ->
                val placeholders = chunk.joinToString(",") { "?" }
                // The test keeps any program that overlaps the window: for the window 1000 to
                // 2000, a program from 900 to 1000 is excluded and one from 1999 to 2100 is kept.
                database.query(
                    "epg_programs",
                    PROGRAM_COLUMNS,
                    "profile_id = ? AND source_id = ? AND generation = ? AND " +
                        "end_epoch > ? AND start_epoch < ? AND channel_id IN ($placeholders)",
                    (listOf(profileId, sourceId, generation.toString(), earliestEpochSeconds.toString(), latestEpochSeconds.toString()) + chunk.map { it.toString() })
                        .toTypedArray(),
                    null,
                    null,
                    "channel_id ASC, start_epoch ASC",
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        // Column positions follow PROGRAM_COLUMNS; channels with no matching rows
                        // are absent from the map rather than mapped to empty lists.
                        val channelId = cursor.getInt(0)
                        result.getOrPut(channelId) { mutableListOf() } += XtreamProgram(
                            id = cursor.getString(1),
                            channelId = channelId,
                            title = cursor.getString(2),
                            description = cursor.getString(3),
                            startEpochSeconds = cursor.getLong(4),
                            endEpochSeconds = cursor.getLong(5),
                        )
                    }
                }
            }
            database.setTransactionSuccessful()
            result
        } finally {
            database.endTransaction()
        }
    }

    @Synchronized
    internal fun loadCoverageSample(
        profileId: String,
        sourceId: String,
        channelIds: Collection<Int>? = null,
    ): Map<Int, List<EpgTimeRange>> {
        val database = readableDatabase
        database.beginTransactionNonExclusive()
        return try {
            val generation = activeGeneration(profileId, sourceId).toString()
            // Without explicit channels, sample the first 48 channels that have rows.
            val sampledChannels = channelIds?.distinct()?.take(EpgRefreshPolicy.SAMPLE_CHANNELS)
                ?: database.query(
                    true,
                    "epg_programs",
                    arrayOf("channel_id"),
                    "profile_id = ? AND source_id = ? AND generation = ?",
                    arrayOf(profileId, sourceId, generation),
                    null,
                    null,
                    "channel_id ASC",
                    EpgRefreshPolicy.SAMPLE_CHANNELS.toString(),
                ).use { cursor ->
                    buildList {
                        // With distinct and the limit, this yields the lowest channel ids present
                        // in the active generation, in ascending order.
                        while (cursor.moveToNext()) add(cursor.getInt(0))
                    }
                }
            // Returning here ends the read transaction in the finally block without marking it
            // successful, which only closes the read.
            if (sampledChannels.isEmpty()) {
                return emptyMap()
            }
            val result = mutableMapOf<Int, MutableList<EpgTimeRange>>()
            val placeholders = sampledChannels.joinToString(",") { "?" }
            // The row limit applies to all sampled channels together and rows come in channel
            // order, so the highest sampled channels can lose their later ranges or be missing
            // entirely.
            database.query(
                "epg_programs",
                arrayOf("channel_id", "start_epoch", "end_epoch"),
                "profile_id = ? AND source_id = ? AND generation = ? AND " +
                    "channel_id IN ($placeholders)",
                (listOf(profileId, sourceId, generation) + sampledChannels.map { it.toString() })
                    .toTypedArray(),
                null,
                null,
                "channel_id ASC, start_epoch ASC",
                "12288",
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val channelId = cursor.getInt(0)
                    result.getOrPut(channelId) { mutableListOf() } += EpgTimeRange(
                        start = cursor.getLong(1),
                        end = cursor.getLong(2),
                    )
                }
            }
            database.setTransactionSuccessful()
            result
        } finally {
            database.endTransaction()
        }
    }

    fun upsertPrograms(
        profileId: String,
        programs: Collection<XtreamProgram>,
        updatedAt: Long,
        sourceId: String = PROVIDER_SOURCE_ID,
    ) = synchronized(this) {
        // Rows go into whatever generation is active right now, so readers see them at once;
        // updatedAt is what completeFullRefresh later compares against to prune rows that were not
        // rewritten.
        insertPrograms(profileId, sourceId, activeGeneration(profileId, sourceId), programs, updatedAt)
    }

    @Synchronized
    fun beginStagedRefresh(
        profileId: String,
        sourceId: String,
        attemptedAt: Long,
        generation: Long = attemptedAt,
    ) {
        // Clearing the target generation first removes leftovers from an earlier attempt that used
        // the same generation; generation defaults to attemptedAt.
        writableDatabase.delete(
            "epg_programs",
            "profile_id = ? AND source_id = ? AND generation = ?",
            arrayOf(profileId, sourceId, generation.toString()),
        )
        // This also creates the metadata row if needed and clears last_error.
        markFullRefreshAttempt(profileId, attemptedAt, sourceId)
    }

    /**
     * Example: with nowMs 5000 and active generation 7000 the result is 7001, and with nowMs 9000
     * it is 9000.
     */
    @Synchronized
    internal fun nextStagedGeneration(profileId: String, sourceId: String, nowMs: Long): Long {
        // Follows the clock, but always lies above the active generation and is at least 1.
        return maxOf(1L, maxOf(nowMs, activeGeneration(profileId, sourceId) + 1L))
    }

    fun stagePrograms(
        profileId: String,
        sourceId: String,
        programs: Collection<XtreamProgram>,
        generation: Long,
    ) = synchronized(this) {
        // The staged generation is taken from generation, so callers must pass the generation given
        // to beginStagedRefresh as generation, or rows land in a generation that is never
        // published.
        insertPrograms(profileId, sourceId, generation, programs, generation)
    }

    @Synchronized
    fun completeStagedRefresh(
        profileId: String,
        sourceId: String,
        generation: Long,
        completedAt: Long,
        matchedChannelCount: Int,
        programCount: Int,
    ) {
        val database = writableDatabase
        database.beginTransaction()
        try {
            // Publishing is this single row replacement: once active_generation changes, readers
            // switch to the staged rows, while the old generation's rows stay until
            // deleteRetiredGenerationBatch removes them.
            database.execSQL(
                """INSERT OR REPLACE INTO epg_metadata(
                    profile_id, source_id, full_refresh_at, full_attempt_at,
                    last_error, matched_channel_count, program_count, active_generation
                ) VALUES(?, ?, ?, ?, NULL, ?, ?, ?)""",
                arrayOf(profileId, sourceId, completedAt, completedAt, matchedChannelCount, programCount, generation),
            )
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Deletes at most RETIRED_GENERATION_BATCH_SIZE rows below publishedGeneration per call, never
     * the active one, and returns the count, so a result below the batch size means nothing more
     * matched at that moment.
     */
    @Synchronized
    fun deleteRetiredGenerationBatch(
        profileId: String,
        sourceId: String,
        publishedGeneration: Long,
    ): Int = writableDatabase.delete(
        "epg_programs",
        """rowid IN (
                SELECT rowid FROM epg_programs
                WHERE profile_id = ? AND source_id = ? AND generation < ?
                  AND generation != COALESCE((
                    SELECT active_generation FROM epg_metadata WHERE profile_id = ? AND source_id = ?
                  ), 0)
                LIMIT $RETIRED_GENERATION_BATCH_SIZE
            )""",
        arrayOf(profileId, sourceId, publishedGeneration.toString(), profileId, sourceId),
    )

    @Synchronized
    fun failStagedRefresh(
        profileId: String,
        sourceId: String,
        generation: Long,
        error: String,
    ) {
        val database = writableDatabase
        // The extra generation check keeps these rows when this generation is already active, so a
        // failure reported after publishing does not empty the live guide.
        database.delete("epg_programs", "profile_id = ? AND source_id = ? AND generation = ? " +
            "AND generation != ?",
            arrayOf(profileId, sourceId, generation.toString(),
                activeGeneration(profileId, sourceId).toString()))
        // The error is only recorded if a metadata row exists; beginStagedRefresh creates one
        // through markFullRefreshAttempt.
        database.execSQL("UPDATE epg_metadata SET last_error = ? WHERE profile_id = ? AND source_id = ?",
            arrayOf(error, profileId, sourceId))
    }

    @Synchronized
    fun completeFullRefresh(
        profileId: String,
        refreshStartedAt: Long,
        completedAt: Long,
        sourceId: String = PROVIDER_SOURCE_ID,
    ) {
        val database = writableDatabase
        // Rows in the active generation with updated_at below refreshStartedAt are the ones not
        // rewritten since the refresh began; with refreshStartedAt 1000, a row updated at 900 is
        // removed and one at 1000 stays.
        val generation = activeGeneration(profileId, sourceId)
        database.beginTransaction()
        try {
            database.delete(
                "epg_programs",
                "profile_id = ? AND source_id = ? AND generation = ? AND updated_at < ?",
                arrayOf(profileId, sourceId, generation.toString(), refreshStartedAt.toString()),
            )
            // The row is replaced whole, so active_generation is kept but the error is cleared and
            // both times are set to completedAt.
            database.execSQL(
                """INSERT OR REPLACE INTO epg_metadata(
                    profile_id, source_id, full_refresh_at, full_attempt_at,
                    last_error, matched_channel_count, program_count, active_generation
                ) VALUES(?, ?, ?, ?, NULL, 0, 0, ?)""",
                arrayOf(profileId, sourceId, completedAt, completedAt, generation),
            )
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    @Synchronized
    fun status(
        profileId: String,
        sourceId: String = PROVIDER_SOURCE_ID,
    ): EpgRefreshStatus =
        readableDatabase.query(
            "epg_metadata",
            arrayOf("full_refresh_at", "full_attempt_at", "last_error", "matched_channel_count", "program_count"),
            "profile_id = ? AND source_id = ?",
            arrayOf(profileId, sourceId),
            null, null, null, "1",
        ).use { cursor ->
            if (!cursor.moveToFirst()) return EpgRefreshStatus()
            // Without a metadata row the default EpgRefreshStatus is returned; stored times of 0
            // or below become null.
            EpgRefreshStatus(
                lastSuccessfulRefreshAt = cursor.getLong(0).takeIf { it > 0L },
                lastAttemptAt = cursor.getLong(1).takeIf { it > 0L },
                lastError = cursor.getString(2),
                matchedChannelCount = cursor.getInt(3),
                programCount = cursor.getInt(4),
            )
        }

    /**
     * Reads through status, so it holds the same lock as every other read.
     */
    fun lastFullRefreshAt(
        profileId: String,
        sourceId: String = PROVIDER_SOURCE_ID,
    ): Long? = status(profileId, sourceId).lastSuccessfulRefreshAt

    fun lastFullAttemptAt(
        profileId: String,
        sourceId: String = PROVIDER_SOURCE_ID,
    ): Long? = status(profileId, sourceId).lastAttemptAt

    @Synchronized
    fun markFullRefreshAttempt(
        profileId: String,
        attemptedAt: Long,
        sourceId: String = PROVIDER_SOURCE_ID,
    ) {
        val database = writableDatabase
        database.beginTransaction()
        try {
            // INSERT OR IGNORE creates a row with zero times only when none exists, and the UPDATE
            // then sets the attempt time and clears the error for new and existing rows alike,
            // leaving full_refresh_at and active_generation unchanged.
            database.execSQL(
                """INSERT OR IGNORE INTO epg_metadata(
                    profile_id, source_id, full_refresh_at, full_attempt_at,
                    last_error, matched_channel_count, program_count, active_generation
                ) VALUES(?, ?, 0, ?, NULL, 0, 0, 0)""",
                arrayOf(profileId, sourceId, attemptedAt),
            )
            database.execSQL(
                "UPDATE epg_metadata SET full_attempt_at = ?, last_error = NULL WHERE profile_id = ? AND source_id = ?",
                arrayOf(attemptedAt, profileId, sourceId),
            )
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    @Synchronized
    fun cleanup(earliestEndEpochSeconds: Long, latestStartEpochSeconds: Long) {
        // Spans every profile, source and generation, deleting only rows wholly outside the
        // window; the comparisons are strict, so a row ending exactly at earliestEndEpochSeconds
        // is kept.
        writableDatabase.delete(
            "epg_programs",
            "end_epoch < ? OR start_epoch > ?",
            arrayOf(earliestEndEpochSeconds.toString(), latestStartEpochSeconds.toString()),
        )
    }

    /**
     * cleanupLock belongs to the companion object and is shared by all instances, so two stores
     * using the same key cannot both pass the due check; attemptedAt is null when no attempt has
     * been stored yet.
     */
    fun cleanupAfterRefresh(nowMillis: Long): Boolean = synchronized(cleanupLock) {
        val attemptedAt = if (maintenancePreferences.contains(cleanupAttemptKey)) {
            maintenancePreferences.getLong(cleanupAttemptKey, 0L)
        } else {
            null
        }
        if (!epgCleanupDue(nowMillis, attemptedAt)) return false
        // The time is stored before the delete runs, so a cleanup that throws still counts as an
        // attempt; apply writes the preference asynchronously.
        maintenancePreferences.edit().putLong(cleanupAttemptKey, nowMillis).apply()
        // Keep six hours of past and three days of future listings.
        cleanup(
            nowMillis / 1000 - 21_600L,
            nowMillis / 1000 + 259_200L,
        )
        // true means a cleanup ran, false means it was not yet due.
        true
    }

    @Synchronized
    fun clearProfile(profileId: String) {
        // Removes the profile's rows for every source from both tables, one delete per table and
        // not inside a shared transaction.
        for (table in listOf("epg_programs", "epg_metadata")) writableDatabase.delete(table, "profile_id = ?", arrayOf(profileId))
    }

    private fun insertPrograms(
        profileId: String,
        sourceId: String,
        generation: Long,
        programs: Collection<XtreamProgram>,
        updatedAt: Long,
    ) {
        // Empty input returns without opening the database.
        if (programs.isEmpty()) return
        val database = writableDatabase
        database.beginTransaction()
        try {
            // One compiled statement is reused for every program inside one transaction, with
            // bindings cleared before each row; a program repeating channel, start and end within
            // the generation overwrites the earlier row.
            database.compileStatement(
                """INSERT OR REPLACE INTO epg_programs(
                    profile_id, source_id, generation, channel_id, program_id, title, description,
                    start_epoch, end_epoch, updated_at
                ) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""",
            ).use { statement ->
                programs.forEach { program ->
                    statement.clearBindings()
                    statement.bindString(1, profileId)
                    statement.bindString(2, sourceId)
                    statement.bindLong(3, generation)
                    statement.bindLong(4, program.channelId.toLong())
                    statement.bindString(5, program.id)
                    statement.bindString(6, program.title)
                    statement.bindString(7, program.description)
                    statement.bindLong(8, program.startEpochSeconds)
                    statement.bindLong(9, program.endEpochSeconds)
                    statement.bindLong(10, updatedAt)
                    statement.executeInsert()
                }
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * A missing metadata row gives generation 0, which is the generation upsertPrograms writes to
     * before anything has been published.
     */
    private fun activeGeneration(profileId: String, sourceId: String): Long =
        readableDatabase.query(
            "epg_metadata",
            arrayOf("active_generation"),
            "profile_id = ? AND source_id = ?",
            arrayOf(profileId, sourceId),
            null,
            null,
            null,
            "1",
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else 0L }

    companion object {
        private const val DATABASE_NAME = "macaw_epg.db"
        /**
         * Raising this triggers onUpgrade, which discards all cached data.
         */
        private const val DATABASE_VERSION = 4
        const val PROVIDER_SOURCE_ID = "provider"
        const val RETIRED_GENERATION_BATCH_SIZE = 512
        /**
         * Caps the ids bound per query in loadPrograms.
         */
        private const val SQLITE_CHANNEL_QUERY_SIZE = 800
        private val cleanupLock = Any()
        /**
         * Order matters: loadPrograms reads these columns by position.
         */
        private val PROGRAM_COLUMNS = arrayOf(
            "channel_id", "program_id", "title", "description", "start_epoch", "end_epoch",
        )
    }
}
