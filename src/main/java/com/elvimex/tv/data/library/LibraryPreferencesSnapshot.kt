/*
 * Favorite ids and explicit display order for one profile and type.
 */
package com.elvimex.tv.data.library

data class LibraryPreferencesSnapshot(
    val favoriteIds: Set<String> = emptySet(),
    val orderedIds: List<String> = emptyList(),
)
