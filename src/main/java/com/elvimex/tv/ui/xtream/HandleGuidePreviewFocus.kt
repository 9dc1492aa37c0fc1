/*
 * Applies guide focus to the preview after a short debounce. If the focused channel's category is
 * accessible, it records the channel and the given program, or the channel's current program when
 * no program was given.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.elvimex.tv.data.xtream.XtreamChannel
import com.elvimex.tv.data.xtream.XtreamProgram
import kotlinx.coroutines.delay

internal suspend fun handleGuidePreviewFocus(
    focus: GuidePreviewFocus,
    savedLockedCategoryIds: Set<String>,
    epgByChannel: SnapshotStateMap<Int, List<XtreamProgram>>,
    selectedCategoryIdState: MutableState<String>,
    unlockedCategoryIdState: MutableState<String?>,
    focusedChannelState: MutableState<XtreamChannel?>,
    selectedProgramState: MutableState<XtreamProgram?>
) {
    // If the caller cancels this coroutine during the 75 ms wait, nothing is written, so rapid
    // focus moves only update the preview once they settle.
    delay(75)
    val selectedCategoryId = readSelectedCategoryId(selectedCategoryIdState)
    val unlockedCategoryId = readUnlockedCategoryId(unlockedCategoryIdState)
    if (
        !canAccessCategoryContent(
            categoryId = focus.channel.categoryId,
            selectedCategoryId = selectedCategoryId,
            lockedCategoryIds = savedLockedCategoryIds,
            unlockedCategoryId = unlockedCategoryId
        )
    ) {
        return
    }

    writeFocusedChannel(focusedChannelState, focus.channel)
    // A channel with no EPG entries passes an empty list to currentProgram.
    writeSelectedProgram(
        selectedProgramState,
        focus.program ?: currentProgram(epgByChannel[focus.channel.id].orEmpty())
    )
}
