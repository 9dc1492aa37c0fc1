/*
 * Stores a profile's library favorites, a separate saved item order, named groups and group
 * membership in an SQLite database, and imports older SharedPreferences data once per profile and
 * media type. Each public method runs under the instance lock; most start by running the legacy
 * import, and the ones that change several rows do so inside one transaction, so a failure leaves
 * no partial state. Favorites, groups and members each keep an integer position that sets their
 * display order, and new entries get the current maximum plus one. Methods that change favorites
 * or their order hand back a fresh snapshot read after the write.
 */
package com.elvimex.tv.data.library

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray

class SharedPreferencesLibraryPreferencesRepository(context: Context) : MyListRepository {
    private val appContext = context.applicationContext

    /**
     * Read only by the one-time import in migrateLegacyIfNeeded; nothing here writes to or clears
     * these preferences.
     */
    private val legacyPreferences: SharedPreferences =
        appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * One helper per repository; the database is opened lazily on the first readableDatabase or
     * writableDatabase access.
     */
    private val database = LibraryDatabase(appContext)

    /**
     * Returns favorites sorted by position, with added_at and then item_id as tiebreakers, plus
     * the independent saved order. The favorites go into a mutableSetOf, which keeps insertion
     * order, so the set iterates in display order.
     */
    @Synchronized
    override fun load(profileId: String, itemType: LibraryItemType): LibraryPreferencesSnapshot {
        // The import must run before the reads, or a profile's first load would show an empty
        // library even though legacy data exists.
        migrateLegacyIfNeeded(profileId, itemType)
        val favorites = mutableSetOf<String>()
        database.readableDatabase.query(
            FAVORITES_TABLE,
            arrayOf("item_id"),
            "profile_id = ? AND media_type = ?",
            arrayOf(profileId, itemType.storageName),
            null,
            null,
            "position ASC, added_at ASC, item_id ASC",
        ).use { cursor ->
            while (cursor.moveToNext()) {
                favorites += cursor.getString(0)
            }
        }

        // The orders table is separate from favorites and can hold ids that are not favorites,
        // because saveOrder does not filter against the favorites.
        val order = mutableListOf<String>()
        database.readableDatabase.query(
            ORDERS_TABLE,
            arrayOf("item_id"),
            "profile_id = ? AND media_type = ?",
            arrayOf(profileId, itemType.storageName),
            null,
            null,
            "position ASC, item_id ASC",
        ).use { cursor ->
            while (cursor.moveToNext()) {
                order += cursor.getString(0)
            }
        }

        return LibraryPreferencesSnapshot(favoriteIds = favorites, orderedIds = order)
    }

    /**
     * Adding uses CONFLICT_IGNORE on the (profile_id, media_type, item_id) key, so favoriting an
     * item that is already a favorite keeps its old position and added_at. Removing deletes the
     * membership row and then the favorite row. Both paths return a fresh load.
     */
    @Synchronized
    override fun setFavorite(
        profileId: String,
        itemType: LibraryItemType,
        itemId: String,
        favorite: Boolean,
    ): LibraryPreferencesSnapshot {
        migrateLegacyIfNeeded(profileId, itemType)
        val db = database.writableDatabase
        db.beginTransaction()
        try {
            if (favorite) {
                // Puts the new favorite after the last one. For example, if the positions are
                // 0..4, it gets 5.
                val nextPosition = nextPosition(db, FAVORITES_TABLE, profileId, itemType.storageName)
                db.insertWithOnConflict(
                    FAVORITES_TABLE,
                    null,
                    ContentValues().apply {
                        put("profile_id", profileId)
                        put("media_type", itemType.storageName)
                        put("item_id", itemId)
                        put("added_at", System.currentTimeMillis())
                        put("position", nextPosition)
                    },
                    SQLiteDatabase.CONFLICT_IGNORE,
                )
            } else {
                // The membership row is deleted first and explicitly, so the item leaves its group
                // even apart from the foreign-key cascade on favorites.
                db.delete(
                    MEMBERSHIPS_TABLE,
                    "profile_id = ? AND media_type = ? AND item_id = ?",
                    arrayOf(profileId, itemType.storageName, itemId),
                )
                db.delete(
                    FAVORITES_TABLE,
                    "profile_id = ? AND media_type = ? AND item_id = ?",
                    arrayOf(profileId, itemType.storageName, itemId),
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return load(profileId, itemType)
    }

    /**
     * Replaces the whole saved order for this profile and type. Blank ids are dropped and repeated
     * ids keep only their first place, so ["a", "", "b", "a"] is stored as a=0, b=1.
     */
    @Synchronized
    override fun saveOrder(
        profileId: String,
        itemType: LibraryItemType,
        orderedIds: List<String>,
    ): LibraryPreferencesSnapshot {
        migrateLegacyIfNeeded(profileId, itemType)
        val normalized = orderedIds.filter(String::isNotBlank).distinct()
        val db = database.writableDatabase
        db.beginTransaction()
        try {
            db.delete(
                ORDERS_TABLE,
                "profile_id = ? AND media_type = ?",
                arrayOf(profileId, itemType.storageName),
            )
            normalized.forEachIndexed { index, itemId ->
                db.insert(
                    ORDERS_TABLE,
                    null,
                    ContentValues().apply {
                        put("profile_id", profileId)
                        put("media_type", itemType.storageName)
                        put("item_id", itemId)
                        put("position", index)
                    },
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return load(profileId, itemType)
    }

    /**
     * Rewrites favorite positions. The requested ids that are current favorites come first, in the
     * requested order, and any favorites left out follow in their current order. For example, with
     * favorites [a, b, c] and a request of [c, x, a], x is dropped and the result is c=0, a=1,
     * b=2. The legacy import still runs here through the first load call.
     */
    @Synchronized
    override fun saveFavoriteOrder(
        profileId: String,
        itemType: LibraryItemType,
        orderedIds: List<String>,
    ): LibraryPreferencesSnapshot {
        val currentFavorites = load(profileId, itemType).favoriteIds
        val ordered = orderedIds.filter(currentFavorites::contains).distinct()
        val nextOrder = ordered + currentFavorites.filterNot(orderedIds::contains)
        val db = database.writableDatabase
        db.beginTransaction()
        try {
            nextOrder.forEachIndexed { index, itemId ->
                db.update(
                    FAVORITES_TABLE,
                    ContentValues().apply { put("position", index) },
                    "profile_id = ? AND media_type = ? AND item_id = ?",
                    arrayOf(profileId, itemType.storageName, itemId),
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return load(profileId, itemType)
    }

    /**
     * Deletes memberships, groups, favorites and saved order for this profile and type in one
     * transaction. The migration marker is kept, so legacy preferences are not imported again
     * after a clear.
     */
    @Synchronized
    override fun clear(profileId: String, itemType: LibraryItemType) {
        migrateLegacyIfNeeded(profileId, itemType)
        val db = database.writableDatabase
        db.beginTransaction()
        try {
            db.delete(MEMBERSHIPS_TABLE, "profile_id = ? AND media_type = ?", arrayOf(profileId, itemType.storageName))
            db.delete(GROUPS_TABLE, "profile_id = ? AND media_type = ?", arrayOf(profileId, itemType.storageName))
            db.delete(FAVORITES_TABLE, "profile_id = ? AND media_type = ?", arrayOf(profileId, itemType.storageName))
            db.delete(ORDERS_TABLE, "profile_id = ? AND media_type = ?", arrayOf(profileId, itemType.storageName))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Groups come back ordered by position, with id breaking ties; order on each LibraryGroup is
     * the stored position, not the list index.
     */
    @Synchronized
    override fun loadGroups(profileId: String, itemType: LibraryItemType): List<LibraryGroup> {
        migrateLegacyIfNeeded(profileId, itemType)
        val groups = mutableListOf<LibraryGroup>()
        database.readableDatabase.query(
            GROUPS_TABLE,
            arrayOf("id", "name", "position"),
            "profile_id = ? AND media_type = ?",
            arrayOf(profileId, itemType.storageName),
            null,
            null,
            "position ASC, id ASC",
        ).use { cursor ->
            while (cursor.moveToNext()) {
                groups += LibraryGroup(
                    id = cursor.getLong(0),
                    profileId = profileId,
                    itemType = itemType,
                    name = cursor.getString(1),
                    order = cursor.getInt(2),
                )
            }
        }
        return groups
    }

    /**
     * Returns null for a blank name after trimming. The groups table has a case-insensitive UNIQUE
     * name per profile and type, so a name that differs from an existing one only in letter case
     * hits the conflict and is ignored rather than creating a second group. This method does not
     * run the legacy import.
     */
    @Synchronized
    override fun createGroup(profileId: String, itemType: LibraryItemType, name: String): LibraryGroup? {
        val normalized = name.trim().takeIf(String::isNotEmpty) ?: return null
        val db = database.writableDatabase
        val position = nextPosition(db, GROUPS_TABLE, profileId, itemType.storageName)
        val id = db.insertWithOnConflict(
            GROUPS_TABLE,
            null,
            ContentValues().apply {
                put("profile_id", profileId)
                put("media_type", itemType.storageName)
                put("name", normalized)
                put("position", position)
                put("created_at", System.currentTimeMillis())
            },
            SQLiteDatabase.CONFLICT_IGNORE,
        )
        // Any row id of 0 or below is treated as a failed insert and yields null.
        return id.takeIf { it > 0L }?.let {
            // The new group took max position + 1, so it sorts last and its order is that stored
            // position.
            LibraryGroup(id = it, profileId = profileId, itemType = itemType, name = normalized, order = position)
        }
    }

    /**
     * Returns false for a blank name, for an unknown id, or when the new name collides (ignoring
     * case) with another group of the same profile and type, because CONFLICT_IGNORE then changes
     * no rows.
     */
    @Synchronized
    override fun renameGroup(groupId: Long, name: String): Boolean {
        val normalized = name.trim().takeIf(String::isNotEmpty) ?: return false
        val changed = database.writableDatabase.updateWithOnConflict(
            GROUPS_TABLE,
            ContentValues().apply { put("name", normalized) },
            "id = ?",
            arrayOf(groupId.toString()),
            SQLiteDatabase.CONFLICT_IGNORE,
        )
        return changed > 0
    }

    /**
     * Through the ON DELETE CASCADE on group_id, this also removes the group's membership rows.
     * The favorites themselves stay and become ungrouped with their existing positions.
     */
    @Synchronized
    override fun deleteGroup(groupId: Long): Boolean {
        return database.writableDatabase.delete(GROUPS_TABLE, "id = ?", arrayOf(groupId.toString())) > 0
    }

    /**
     * Uses the same merge as saveFavoriteOrder: requested ids that belong to this profile and type
     * come first, then the rest in their current order. Unknown ids are ignored. Updates match by
     * id only, which is safe because nextOrder holds only ids loaded for this profile and type.
     */
    @Synchronized
    override fun saveGroupOrder(
        profileId: String,
        itemType: LibraryItemType,
        groupIds: List<Long>,
    ): List<LibraryGroup> {
        val currentIds = loadGroups(profileId, itemType).map(LibraryGroup::id)
        val nextOrder = groupIds.distinct().filter(currentIds::contains) +
            currentIds.filterNot(groupIds::contains)
        val db = database.writableDatabase
        db.beginTransaction()
        try {
            nextOrder.forEachIndexed { index, groupId ->
                db.update(
                    GROUPS_TABLE,
                    ContentValues().apply { put("position", index) },
                    "id = ?",
                    arrayOf(groupId.toString()),
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return loadGroups(profileId, itemType)
    }

    /**
     * Because of the membership table's key, an item is in at most one group. If the stored
     * group_id is not among this profile's groups, null is returned.
     */
    @Synchronized
    override fun groupForItem(profileId: String, itemType: LibraryItemType, itemId: String): LibraryGroup? {
        val groupId = database.readableDatabase.rawQuery(
            "SELECT group_id FROM $MEMBERSHIPS_TABLE WHERE profile_id = ? AND media_type = ? AND item_id = ?",
            arrayOf(profileId, itemType.storageName, itemId),
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getLong(0) else null
        } ?: return null
        return loadGroups(profileId, itemType).firstOrNull { it.id == groupId }
    }

    @Synchronized
    override fun assignToGroup(
        profileId: String,
        itemType: LibraryItemType,
        itemId: String,
        groupId: Long?,
    ): Boolean = assignItemsToGroup(profileId, itemType, listOf(itemId), groupId)

    /**
     * Returns favorites in display order, minus every item that has a membership row for this
     * profile and type.
     */
    @Synchronized
    override fun loadUngroupedFavoriteIds(profileId: String, itemType: LibraryItemType): List<String> {
        val groupedIds = mutableSetOf<String>()
        database.readableDatabase.query(
            MEMBERSHIPS_TABLE,
            arrayOf("item_id"),
            "profile_id = ? AND media_type = ?",
            arrayOf(profileId, itemType.storageName),
            null,
            null,
            null,
        ).use { cursor ->
            while (cursor.moveToNext()) groupedIds += cursor.getString(0)
        }
        return load(profileId, itemType).favoriteIds.filterNot(groupedIds::contains)
    }

    /**
     * Moves favorites into a group, or out of all groups when groupId is null. Ids that are not
     * current favorites are dropped. It returns false if nothing is left, or if groupId names no
     * group of this profile and type; in that case the return inside let exits the whole method.
     * Each item's old membership is deleted first, because the membership key allows one group per
     * item and insertOrThrow would fail on a duplicate.
     */
    @Synchronized
    override fun assignItemsToGroup(
        profileId: String,
        itemType: LibraryItemType,
        itemIds: List<String>,
        groupId: Long?,
    ): Boolean {
        val allowed = load(profileId, itemType).favoriteIds
        val normalized = itemIds.filter(allowed::contains).distinct()
        if (normalized.isEmpty()) return false
        val group = groupId?.let { id -> loadGroups(profileId, itemType).firstOrNull { it.id == id } ?: return false }
        val db = database.writableDatabase
        db.beginTransaction()
        try {
            normalized.forEach { itemId ->
                db.delete(
                    MEMBERSHIPS_TABLE,
                    "profile_id = ? AND media_type = ? AND item_id = ?",
                    arrayOf(profileId, itemType.storageName, itemId),
                )
            }

            // An item that leaves its groups moves to the end of the favorites, in request order.
            // For example, if the highest position is 4, items [x, y] get 5 and 6.
            if (group == null) {
                var nextPosition = nextPosition(db, FAVORITES_TABLE, profileId, itemType.storageName)
                normalized.forEach { itemId ->
                    db.update(
                        FAVORITES_TABLE,
                        ContentValues().apply { put("position", nextPosition++) },
                        "profile_id = ? AND media_type = ? AND item_id = ?",
                        arrayOf(profileId, itemType.storageName, itemId),
                    )
                }
            } else {
                // Members are appended after the group's last item_position, or start at 0 if the
                // group is empty.
                var nextPosition = db.rawQuery(
                    "SELECT COALESCE(MAX(item_position), -1) + 1 FROM $MEMBERSHIPS_TABLE WHERE group_id = ?",
                    arrayOf(group.id.toString()),
                ).use { cursor ->
                    cursor.moveToFirst()
                    cursor.getInt(0)
                }
                normalized.forEach { itemId ->
                    db.insertOrThrow(
                        MEMBERSHIPS_TABLE,
                        null,
                        ContentValues().apply {
                        put("profile_id", profileId)
                        put("media_type", itemType.storageName)
                        put("item_id", itemId)
                        put("group_id", group.id)
                            put("item_position", nextPosition++)
                        },
                    )
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return true
    }

    /**
     * Blank and repeated ids are dropped. Removing favorites also removes their memberships, but
     * it leaves any entries in the saved order.
     */
    @Synchronized
    override fun removeFavorites(
        profileId: String,
        itemType: LibraryItemType,
        itemIds: List<String>,
    ): LibraryPreferencesSnapshot {
        migrateLegacyIfNeeded(profileId, itemType)
        val normalized = itemIds.filter(String::isNotBlank).distinct()
        val db = database.writableDatabase
        db.beginTransaction()
        try {
            normalized.forEach { itemId ->
                db.delete(
                    MEMBERSHIPS_TABLE,
                    "profile_id = ? AND media_type = ? AND item_id = ?",
                    arrayOf(profileId, itemType.storageName, itemId),
                )
                db.delete(
                    FAVORITES_TABLE,
                    "profile_id = ? AND media_type = ? AND item_id = ?",
                    arrayOf(profileId, itemType.storageName, itemId),
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return load(profileId, itemType)
    }

    /**
     * Looks up the group's profile and media type first and returns false if the group does not
     * exist. The member ids are read before the transaction starts. Deleting each member favorite
     * cascades to its membership row, and deleting the group then removes any rows that remain.
     * The result says whether the group row itself was deleted.
     */
    @Synchronized
    override fun deleteGroupWithFavorites(groupId: Long): Boolean {
        val db = database.writableDatabase
        val groupInfo = db.rawQuery(
            "SELECT profile_id, media_type FROM $GROUPS_TABLE WHERE id = ?",
            arrayOf(groupId.toString()),
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) to cursor.getString(1) else null
        } ?: return false
        val members = loadGroupItemIds(groupId)
        var deleted = false
        db.beginTransaction()
        try {
            members.forEach { itemId ->
                db.delete(
                    FAVORITES_TABLE,
                    "profile_id = ? AND media_type = ? AND item_id = ?",
                    arrayOf(groupInfo.first, groupInfo.second, itemId),
                )
            }
            deleted = db.delete(GROUPS_TABLE, "id = ?", arrayOf(groupId.toString())) > 0
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return deleted
    }

    /**
     * Members come back ordered by item_position, with item_id breaking ties.
     */
    @Synchronized
    override fun loadGroupItemIds(groupId: Long): List<String> {
        val ids = mutableListOf<String>()
        database.readableDatabase.query(
            MEMBERSHIPS_TABLE,
            arrayOf("item_id"),
            "group_id = ?",
            arrayOf(groupId.toString()),
            null,
            null,
            "item_position ASC, item_id ASC",
        ).use { cursor ->
            while (cursor.moveToNext()) ids += cursor.getString(0)
        }
        return ids
    }

    /**
     * Reorders the members of one group with the same merge rule: requested ids already in the
     * group come first, and the rest follow in their current order. Ids not in the group are
     * ignored.
     */
    @Synchronized
    override fun saveGroupItemOrder(groupId: Long, orderedIds: List<String>): List<String> {
        val current = loadGroupItemIds(groupId)
        val next = orderedIds.distinct().filter(current::contains) + current.filterNot(orderedIds::contains)
        val db = database.writableDatabase
        db.beginTransaction()
        try {
            next.forEachIndexed { index, itemId ->
                db.update(
                    MEMBERSHIPS_TABLE,
                    ContentValues().apply { put("item_position", index) },
                    "group_id = ? AND item_id = ?",
                    arrayOf(groupId.toString(), itemId),
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return loadGroupItemIds(groupId)
    }

    /**
     * Runs once per "profileId:storageName" key. It reads legacy favorites from
     * "<type>.<profile>.favorites" and a JSON order from "<type>.<profile>.order". Favorites that
     * appear in the order come first in that order, and the other favorites follow sorted. For
     * example, favorites {b, c, d} with order [c, z, b] give c=0, b=1, d=2.
     */
    private fun migrateLegacyIfNeeded(profileId: String, itemType: LibraryItemType) {
        val migrationKey = "$profileId:${itemType.storageName}"
        val db = database.writableDatabase
        val alreadyMigrated = db.rawQuery(
            "SELECT 1 FROM $MIGRATIONS_TABLE WHERE migration_key = ?",
            arrayOf(migrationKey),
        ).use { it.moveToFirst() }
        if (alreadyMigrated) return

        val legacyPrefix = "${itemType.storageName}.$profileId"
        // toSet makes a copy of the string set handed back by SharedPreferences, and orEmpty
        // covers a null result.
        val legacyFavorites = legacyPreferences.getStringSet("$legacyPrefix.favorites", emptySet())
            .orEmpty()
            .toSet()
        val legacyOrder = decodeOrder(legacyPreferences.getString("$legacyPrefix.order", null))
        val orderedLegacy = legacyOrder.filter(legacyFavorites::contains) +
            legacyFavorites.filterNot(legacyOrder::contains).sorted()

        db.beginTransaction()
        try {
            // CONFLICT_IGNORE leaves rows that already exist untouched. Adding index to added_at
            // gives each imported row a distinct timestamp in import order, so the added_at
            // tiebreaker in load agrees with position.
            orderedLegacy.forEachIndexed { index, itemId ->
                db.insertWithOnConflict(
                    FAVORITES_TABLE,
                    null,
                    ContentValues().apply {
                        put("profile_id", profileId)
                        put("media_type", itemType.storageName)
                        put("item_id", itemId)
                        put("added_at", System.currentTimeMillis() + index)
                        put("position", index)
                    },
                    SQLiteDatabase.CONFLICT_IGNORE,
                )
            }
            // The whole legacy order is copied, including ids that are not favorites, and these
            // rows replace any existing order rows with the same key.
            legacyOrder.forEachIndexed { index, itemId ->
                db.insertWithOnConflict(
                    ORDERS_TABLE,
                    null,
                    ContentValues().apply {
                        put("profile_id", profileId)
                        put("media_type", itemType.storageName)
                        put("item_id", itemId)
                        put("position", index)
                    },
                    SQLiteDatabase.CONFLICT_REPLACE,
                )
            }
            // The marker is written in the same transaction as the imported rows, so if the import
            // fails, the rollback also drops the marker and the import is tried again on the next
            // call.
            db.insertWithOnConflict(
                MIGRATIONS_TABLE,
                null,
                ContentValues().apply { put("migration_key", migrationKey) },
                SQLiteDatabase.CONFLICT_IGNORE,
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns the maximum position for this profile and type plus one, or 0 when there are no rows
     * because COALESCE turns the empty MAX into -1. For example, positions 0..3 give 4. The table
     * name is always one of the constants in the companion object.
     */
    private fun nextPosition(
        db: SQLiteDatabase,
        table: String,
        profileId: String,
        mediaType: String,
    ): Int {
        db.rawQuery(
            "SELECT COALESCE(MAX(position), -1) + 1 FROM $table WHERE profile_id = ? AND media_type = ?",
            arrayOf(profileId, mediaType),
        ).use { cursor ->
            cursor.moveToFirst()
            return cursor.getInt(0)
        }
    }

    private class LibraryDatabase(context: Context) :
        SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
        /**
         * SQLite leaves foreign keys off by default, and every ON DELETE CASCADE in this schema
         * depends on this setting, including the cleanup of memberships when groups or favorites
         * are deleted.
         */
        override fun onConfigure(db: SQLiteDatabase) {
            super.onConfigure(db)
            db.setForeignKeyConstraintsEnabled(true)
        }

        /**
         * Builds the full current schema, including the orders table, so a fresh install never
         * goes through onUpgrade. The membership table's key on (profile_id, media_type, item_id)
         * allows one group per item, and its foreign key to favorites means only favorites can be
         * grouped.
         */
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE $FAVORITES_TABLE (" +
                    "profile_id TEXT NOT NULL, " +
                    "media_type TEXT NOT NULL, " +
                    "item_id TEXT NOT NULL, " +
                    "added_at INTEGER NOT NULL, " +
                    "position INTEGER NOT NULL, " +
                    "PRIMARY KEY(profile_id, media_type, item_id))",
            )
            db.execSQL("CREATE INDEX favorites_order_idx ON $FAVORITES_TABLE(profile_id, media_type, position)")
            db.execSQL(
                "CREATE TABLE $GROUPS_TABLE (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "profile_id TEXT NOT NULL, " +
                    "media_type TEXT NOT NULL, " +
                    "name TEXT NOT NULL COLLATE NOCASE, " +
                    "position INTEGER NOT NULL, " +
                    "created_at INTEGER NOT NULL, " +
                    "UNIQUE(profile_id, media_type, name))",
            )
            db.execSQL("CREATE INDEX groups_order_idx ON $GROUPS_TABLE(profile_id, media_type, position)")
            db.execSQL(
                "CREATE TABLE $MEMBERSHIPS_TABLE (" +
                    "profile_id TEXT NOT NULL, " +
                    "media_type TEXT NOT NULL, " +
                    "item_id TEXT NOT NULL, " +
                    "group_id INTEGER NOT NULL REFERENCES $GROUPS_TABLE(id) ON DELETE CASCADE, " +
                    "item_position INTEGER NOT NULL, " +
                    "PRIMARY KEY(profile_id, media_type, item_id), " +
                    "FOREIGN KEY(profile_id, media_type, item_id) REFERENCES $FAVORITES_TABLE(profile_id, media_type, item_id) ON DELETE CASCADE)",
            )
            db.execSQL("CREATE INDEX group_items_idx ON $MEMBERSHIPS_TABLE(group_id, item_position)")
            createOrdersTable(db)
            db.execSQL("CREATE TABLE $MIGRATIONS_TABLE (migration_key TEXT PRIMARY KEY)")
        }

        /**
         * Only the version 1 to version 2 step exists: it adds the orders table. IF NOT EXISTS in
         * createOrdersTable makes running it again harmless.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < 2) createOrdersTable(db)
        }

        private fun createOrdersTable(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS $ORDERS_TABLE (" +
                    "profile_id TEXT NOT NULL, " +
                    "media_type TEXT NOT NULL, " +
                    "item_id TEXT NOT NULL, " +
                    "position INTEGER NOT NULL, " +
                    "PRIMARY KEY(profile_id, media_type, item_id))",
            )
            db.execSQL("CREATE INDEX IF NOT EXISTS library_orders_idx ON $ORDERS_TABLE(profile_id, media_type, position)")
        }
    }

    private companion object {
        const val PREFERENCES_NAME = "macaw_library_preferences"
        const val DATABASE_NAME = "macaw_my_list.db"
        const val DATABASE_VERSION = 2
        const val FAVORITES_TABLE = "favorites"
        const val ORDERS_TABLE = "library_orders"
        const val GROUPS_TABLE = "favorite_groups"
        const val MEMBERSHIPS_TABLE = "favorite_group_memberships"
        const val MIGRATIONS_TABLE = "favorite_migrations"

        /**
         * Parses a JSON array of ids. Null or blank input, or any parse failure caught by
         * runCatching, gives an empty list. Blank entries are skipped, and repeats keep their
         * first position.
         */
        fun decodeOrder(value: String?): List<String> {
            if (value.isNullOrBlank()) return emptyList()
            return runCatching {
                val array = JSONArray(value)
                buildList {
                    for (index in 0 until array.length()) {
                        array.optString(index).takeIf(String::isNotBlank)?.let(::add)
                    }
                }.distinct()
            }.getOrDefault(emptyList())
        }
    }
}
