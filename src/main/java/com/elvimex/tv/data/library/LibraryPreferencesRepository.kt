/*
 * Per-profile, per-item-type store of favorites and display order; each mutating call except clear
 * returns the resulting snapshot, so callers need no separate reload.
 */
package com.elvimex.tv.data.library

interface LibraryPreferencesRepository {
    fun load(profileId: String, itemType: LibraryItemType): LibraryPreferencesSnapshot
    fun setFavorite(
        profileId: String,
        itemType: LibraryItemType,
        itemId: String,
        favorite: Boolean,
    ): LibraryPreferencesSnapshot
    fun saveOrder(
        profileId: String,
        itemType: LibraryItemType,
        orderedIds: List<String>,
    ): LibraryPreferencesSnapshot

    fun clear(profileId: String, itemType: LibraryItemType)
}
