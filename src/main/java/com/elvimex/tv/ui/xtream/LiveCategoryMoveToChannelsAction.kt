/*
 * Passes selectedId to onMoveToChannels only when no category edit mode is active; during editing
 * nothing happens.
 */
package com.elvimex.tv.ui.xtream

internal class LiveCategoryMoveToChannelsAction(
    private val editMode: CategoryEditMode?,
    private val onMoveToChannels: (String) -> Unit,
    private val selectedId: String
) : () -> Unit {
    override operator fun invoke() {
        if (editMode == null) {
            onMoveToChannels(selectedId)
        }
    }

}
