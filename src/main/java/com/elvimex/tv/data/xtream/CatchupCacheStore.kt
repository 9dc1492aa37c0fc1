/*
 * Keeps catch-up program schedules in a local SQLite database, separated by profile and channel,
 * so they can be served again without being fetched. The schedules table records when each profile
 * and channel pair was last refreshed. The programs table holds that pair's program rows, keyed by
 * program id. load returns null unless a refresh timestamp exists; otherwise it reads the programs
 * whose end time falls inside the requested window, latest start first. replace swaps a channel's
 * whole program set and its timestamp in one transaction, then prunes rows that ended more than 48
 * hours ago across every profile and channel.
 */
package com.elvimex.tv.data.xtream

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class CatchupCacheStore(context: Context) : SQLiteOpenHelper(
    context.applicationContext,
    DATABASE_NAME,
    null,
    DATABASE_VERSION,
) {
    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        // Write-ahead logging lets load read while replace holds a write transaction open.
        db.enableWriteAheadLogging()
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE schedules (
                profile_id TEXT NOT NULL,
                channel_id INTEGER NOT NULL,
                refreshed_at INTEGER NOT NULL,
                PRIMARY KEY(profile_id, channel_id)
            )
            """.trimIndent(),
        )
        db.execSQL(
            """
            CREATE TABLE programs (
                profile_id TEXT NOT NULL,
                channel_id INTEGER NOT NULL,
                program_id TEXT NOT NULL,
                title TEXT NOT NULL,
                description TEXT NOT NULL,
                start_epoch INTEGER NOT NULL,
                end_epoch INTEGER NOT NULL,
                provider_start TEXT NOT NULL,
                PRIMARY KEY(profile_id, channel_id, program_id)
            )
            """.trimIndent(),
        )
        // The leading columns match the profile and channel filters used by load and replace, and
        // start_epoch matches load's ordering.
        db.execSQL(
            "CREATE INDEX programs_window ON programs(profile_id, channel_id, start_epoch)",
        )
    }

    /**
     * Any version change drops all cached data and rebuilds both tables, so the cache is emptied
     * rather than migrated.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS programs")
        db.execSQL("DROP TABLE IF EXISTS schedules")
        onCreate(db)
    }

    fun load(
        profileId: String,
        channelId: Int,
        earliestEpochSeconds: Long,
        latestEpochSeconds: Long,
    ): CachedCatchupSchedule? = readableDatabase.let { db ->
        val refreshedAt = db.query(
            "schedules",
            arrayOf("refreshed_at"),
            "profile_id=? AND channel_id=?",
            arrayOf(profileId, channelId.toString()),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            // A missing schedules row makes load return null, which callers can tell apart from a
            // refreshed schedule that has no programs in the window.
            cursor.getLong(0)
        }
        // Both bounds are inclusive and test only end_epoch, so a program is kept when it ends
        // inside the window even if it began earlier; for a window of 1000..2000, a program
        // running 900..1100 is returned.
        val programs = db.query(
            "programs",
            arrayOf(
                "program_id",
                "title",
                "description",
                "start_epoch",
                "end_epoch",
                "provider_start",
            ),
            "profile_id=? AND channel_id=? AND end_epoch>=? AND end_epoch<=?",
            arrayOf(
                profileId,
                channelId.toString(),
                earliestEpochSeconds.toString(),
                latestEpochSeconds.toString(),
            ),
            null,
            null,
            "start_epoch DESC",
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        XtreamCatchupProgram(
                            id = cursor.getString(0),
                            channelId = channelId,
                            title = cursor.getString(1),
                            description = cursor.getString(2),
                            startEpochSeconds = cursor.getLong(3),
                            endEpochSeconds = cursor.getLong(4),
                            providerStartToken = cursor.getString(5),
                        ),
                    )
                }
            }
        }
        CachedCatchupSchedule(programs, refreshedAt)
    }

    /**
     * Deleting first means programs missing from the new list disappear. A duplicate program id in
     * the list makes insertOrThrow throw, which rolls back the whole replacement.
     */
    fun replace(
        profileId: String,
        channelId: Int,
        programs: List<XtreamCatchupProgram>,
        refreshedAt: Long,
    ) = writableDatabase.inTransaction { db ->
        db.delete(
            "programs",
            "profile_id=? AND channel_id=?",
            arrayOf(profileId, channelId.toString()),
        )
        for (program in programs) {
            db.insertOrThrow(
                "programs",
                null,
                ContentValues().apply {
                    put("profile_id", profileId)
                    put("channel_id", channelId)
                    put("program_id", program.id)
                    put("title", program.title)
                    put("description", program.description)
                    put("start_epoch", program.startEpochSeconds)
                    put("end_epoch", program.endEpochSeconds)
                    put("provider_start", program.providerStartToken)
                },
            )
        }
        // CONFLICT_REPLACE inserts or overwrites the refresh timestamp for this profile and
        // channel.
        db.insertWithOnConflict(
            "schedules",
            null,
            ContentValues().apply {
                put("profile_id", profileId)
                put("channel_id", channelId)
                put("refreshed_at", refreshedAt)
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
        // Pruning uses the wall clock rather than refreshedAt and is not limited to this profile
        // or channel; at a current time of 1,000,000 seconds, rows ending before 827,200 are
        // removed, including any just inserted.
        db.delete(
            "programs",
            "end_epoch<?",
            arrayOf((System.currentTimeMillis() / 1_000L - RETENTION_SECONDS).toString()),
        )
    }

    /**
     * The transaction commits only when block returns normally. An exception skips
     * setTransactionSuccessful, so endTransaction rolls back and the exception still propagates.
     */
    private inline fun SQLiteDatabase.inTransaction(block: (SQLiteDatabase) -> Unit) {
        beginTransaction()
        try {
            block(this)
            setTransactionSuccessful()
        } finally {
            endTransaction()
        }
    }

    private companion object {
        const val DATABASE_NAME = "macaw_catchup.db"
        const val DATABASE_VERSION = 1
        /**
         * 48 hours expressed in seconds, 172,800.
         */
        const val RETENTION_SECONDS = 48L * 60L * 60L
    }
}
