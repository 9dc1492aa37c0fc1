package com.elvimex.tv.data.library

/**
 * Extends the library preferences contract with favorite ordering, bulk removal and named groups,
 * all scoped by profile and item type. Groups are created and listed per profile and type, then
 * addressed only by their Long id for rename, delete, item lookup and item reordering. Favorites
 * can be moved into or out of groups singly or in bulk, and the groups themselves can be
 * reordered.
 */
interface MyListRepository : LibraryPreferencesRepository {
    /**
     * Takes the whole id list in the wanted order and, like removeFavorites, returns a preferences
     * snapshot.
     */
    fun saveFavoriteOrder(
        profileId: String,
        itemType: LibraryItemType,
        orderedIds: List<String>,
    ): LibraryPreferencesSnapshot

    fun removeFavorites(
        profileId: String,
        itemType: LibraryItemType,
        itemIds: List<String>,
    ): LibraryPreferencesSnapshot

    /**
     * Only these calls and createGroup take profile and type for groups; later group calls use the
     * id alone.
     */
    fun loadGroups(
        profileId: String,
        itemType: LibraryItemType,
    ): List<LibraryGroup>

    /**
     * Nullable result, so callers must handle getting no group back.
     */
    fun createGroup(
        profileId: String,
        itemType: LibraryItemType,
        name: String,
    ): LibraryGroup?

    fun renameGroup(
        groupId: Long,
        name: String,
    ): Boolean

    fun deleteGroup(groupId: Long): Boolean

    fun deleteGroupWithFavorites(groupId: Long): Boolean

    fun loadGroupItemIds(groupId: Long): List<String>

    /**
     * Returns a list of ids rather than a success flag.
     */
    fun saveGroupItemOrder(
        groupId: Long,
        orderedIds: List<String>,
    ): List<String>

    fun loadUngroupedFavoriteIds(
        profileId: String,
        itemType: LibraryItemType,
    ): List<String>

    /**
     * Yields at most one group for an item, or null.
     */
    fun groupForItem(
        profileId: String,
        itemType: LibraryItemType,
        itemId: String,
    ): LibraryGroup?

    fun assignToGroup(
        profileId: String,
        itemType: LibraryItemType,
        itemId: String,
        groupId: Long?,
    ): Boolean

    /**
     * Bulk form of assignToGroup; both accept a nullable groupId.
     */
    fun assignItemsToGroup(
        profileId: String,
        itemType: LibraryItemType,
        itemIds: List<String>,
        groupId: Long?,
    ): Boolean

    /**
     * Takes group ids in the wanted order and returns a group list.
     */
    fun saveGroupOrder(
        profileId: String,
        itemType: LibraryItemType,
        groupIds: List<Long>,
    ): List<LibraryGroup>
}
