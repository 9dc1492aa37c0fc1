/*
 * Saves one profile's ordered IDs under the CHANNEL item type and returns the snapshot the
 * repository's saveOrder gives back, passing the list through unchanged.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.library.LibraryItemType
import com.elvimex.tv.data.library.LibraryPreferencesRepository
import com.elvimex.tv.data.library.LibraryPreferencesSnapshot

internal fun saveChannelOrderSnapshot(
    libraryPreferences: LibraryPreferencesRepository,
    profileId: String,
    orderedIds: List<String>
): LibraryPreferencesSnapshot = libraryPreferences.saveOrder(
    profileId,
    LibraryItemType.CHANNEL,
    orderedIds
)
