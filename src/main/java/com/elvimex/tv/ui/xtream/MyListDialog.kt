/*
 * Sealed set of dialog states for library groups and items, each holding the group or the item ids
 * it acts on.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.library.LibraryGroup

internal sealed interface MyListDialog {
  data class GroupOptions(val group: LibraryGroup) : MyListDialog

  data class ConfirmDeleteGroup(
    val group: LibraryGroup,
    val itemCount: Int,
  ) : MyListDialog

  data class PickGroups(val itemIds: List<String>) : MyListDialog

  /**
   * Both fields have defaults, so NameGroup() can be built with no group and nothing to assign.
   */
  data class NameGroup(
    val group: LibraryGroup? = null,
    val assignItemIds: List<String> = emptyList(),
  ) : MyListDialog

  data class ConfirmDeleteItems(val itemIds: List<String>) : MyListDialog
}
