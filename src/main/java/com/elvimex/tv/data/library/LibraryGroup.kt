/*
 * Named, ordered grouping of one item type within a single profile.
 */
package com.elvimex.tv.data.library

data class LibraryGroup(
    val id: Long,
    val profileId: String,
    val itemType: LibraryItemType,
    val name: String,
    val order: Int,
)
