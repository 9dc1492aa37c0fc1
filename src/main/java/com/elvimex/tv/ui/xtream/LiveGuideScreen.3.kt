package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.elvimex.tv.data.library.LibraryPreferencesRepository
import com.elvimex.tv.data.library.LibraryPreferencesSnapshot
import com.elvimex.tv.data.xtream.XtreamChannel
import com.elvimex.tv.data.xtream.XtreamProgram
import com.elvimex.tv.ui.theme.ChannelPreviewMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs whether or not a channel is in fullscreen; the overlay and menu are always closed, but
 * playback stops only when previews are off.
 */
private fun exitFullscreen(
    programsByChannel: SnapshotStateMap<Int, List<XtreamProgram>>,
    lastChannelIdByCategory: SnapshotStateMap<String, Int>,
    channels: List<XtreamChannel>,
    settings: com.elvimex.tv.ui.theme.MacawSettingsController,
    playerController: com.elvimex.tv.playback.LivePlayerController,
    fullscreenChannel: MutableState<XtreamChannel?>,
    lastPlayedChannel: MutableState<XtreamChannel?>,
    currentProgram: MutableState<XtreamProgram?>,
    selectedCategory: MutableState<String>,
    lastFullscreenChannelId: MutableState<Int?>,
    overlayVisible: MutableState<Boolean>,
    fullscreenMenuOpen: MutableState<Boolean>,
) {
    fullscreenChannel.value?.let { channel ->
        lastPlayedChannel.value = channel
        currentProgram.value = currentProgram(programsByChannel[channel.id] ?: emptyList())
        // Written under the current category before any fallback, so when the channel is missing
        // from this list both that category and "__all_live__" remember it.
        lastChannelIdByCategory[selectedCategory.value] = channel.id
        // The channel is not part of the current category, so fall back to the "all live" list.
        if (channels.none { it.id == channel.id }) {
            selectedCategory.value = "__all_live__"
            lastChannelIdByCategory["__all_live__"] = channel.id
        }
        lastFullscreenChannelId.value = channel.id
    }
    overlayVisible.value = false
    fullscreenMenuOpen.value = false
    // With previews on, fullscreenChannel stays set and the player keeps running, so leaving
    // fullscreen does not interrupt playback.
    if (settings.settings.channelPreviewMode == ChannelPreviewMode.OFF) {
        fullscreenChannel.value = null
        playerController.stopAndClear()
    }
}

private fun handleFullscreenBack(
    onChannelExit: (Int?) -> Unit,
    overlayVisible: MutableState<Boolean>,
    fullscreenBackArmed: MutableState<Boolean>,
    fullscreenChannel: MutableState<XtreamChannel?>,
    programsByChannel: SnapshotStateMap<Int, List<XtreamProgram>>,
    lastChannelIdByCategory: SnapshotStateMap<String, Int>,
    channels: List<XtreamChannel>,
    settings: com.elvimex.tv.ui.theme.MacawSettingsController,
    playerController: com.elvimex.tv.playback.LivePlayerController,
    lastPlayedChannel: MutableState<XtreamChannel?>,
    currentProgram: MutableState<XtreamProgram?>,
    selectedCategory: MutableState<String>,
    lastFullscreenChannelId: MutableState<Int?>,
    fullscreenMenuOpen: MutableState<Boolean>,
) {
    // Back first closes the overlay. After that, the armed state exits and reports the channel,
    // and any other state exits without reporting.
    when {
        overlayVisible.value -> {
            overlayVisible.value = false
        }
        fullscreenBackArmed.value -> {
            // Read before exitFullscreen, which clears fullscreenChannel when previews are off.
            val exitingChannelId = fullscreenChannel.value?.id
            fullscreenBackArmed.value = false
            exitFullscreen(
                programsByChannel,
                lastChannelIdByCategory,
                channels,
                settings,
                playerController,
                fullscreenChannel,
                lastPlayedChannel,
                currentProgram,
                selectedCategory,
                lastFullscreenChannelId,
                overlayVisible,
                fullscreenMenuOpen,
            )
            onChannelExit(exitingChannelId)
        }
        else -> exitFullscreen(
            programsByChannel,
            lastChannelIdByCategory,
            channels,
            settings,
            playerController,
            fullscreenChannel,
            lastPlayedChannel,
            currentProgram,
            selectedCategory,
            lastFullscreenChannelId,
            overlayVisible,
            fullscreenMenuOpen,
        )
    }
}

/**
 * Uses the first list that contains the active channel: the saved order, then the shown channels.
 * Otherwise it uses the category list if that is non-empty, and finally every filtered channel.
 */
private fun fullscreenChannelSequence(
    reorderedIds: List<Int>?,
    channels: List<XtreamChannel>,
    filteredLiveChannels: List<XtreamChannel>,
    groupChannels: List<XtreamChannel>,
    legacyFavoriteChannels: List<XtreamChannel>,
    librarySnapshot: MutableState<LibraryPreferencesSnapshot?>,
    hiddenCategoryIds: Set<String>,
    selectedCategory: MutableState<String>,
    activeChannel: XtreamChannel,
): List<XtreamChannel> {
    val reorderedSequence = reorderedIds
        ?.takeIf { it.isNotEmpty() }
        ?.let { ids ->
            val byId = filteredLiveChannels.associateBy { it.id }
            // Ids with no channel in filteredLiveChannels are dropped, so a stale saved order only
            // shortens the sequence.
            ids.mapNotNull(byId::get)
        }
    return reorderedSequence?.takeIf { ids -> ids.any { it.id == activeChannel.id } }
        ?: channels.takeIf { sequence -> sequence.any { it.id == activeChannel.id } }
        ?: channelsForCategory(
            filteredLiveChannels,
            groupChannels,
            legacyFavoriteChannels,
            librarySnapshot,
            hiddenCategoryIds,
            selectedCategory,
            activeChannel.categoryId,
        ).takeIf { it.isNotEmpty() }
        ?: filteredLiveChannels
}

private fun adjacentFullscreenChannel(
    fullscreenChannel: MutableState<XtreamChannel?>,
    reorderedIds: List<Int>?,
    channels: List<XtreamChannel>,
    filteredLiveChannels: List<XtreamChannel>,
    groupChannels: List<XtreamChannel>,
    legacyFavoriteChannels: List<XtreamChannel>,
    librarySnapshot: MutableState<LibraryPreferencesSnapshot?>,
    hiddenCategoryIds: Set<String>,
    selectedCategory: MutableState<String>,
    delta: Int,
): XtreamChannel? {
    val active = fullscreenChannel.value ?: return null
    val sequence = fullscreenChannelSequence(
        reorderedIds,
        channels,
        filteredLiveChannels,
        groupChannels,
        legacyFavoriteChannels,
        librarySnapshot,
        hiddenCategoryIds,
        selectedCategory,
        active,
    )
    // If the active channel is missing, index is -1. A delta of +1 then gives the first channel
    // and a delta of -1 gives null.
    val index = sequence.indexOfFirst { it.id == active.id }
    return sequence.getOrNull(index + delta)
}

private fun switchFullscreenChannel(
    programsByChannel: SnapshotStateMap<Int, List<XtreamProgram>>,
    fullscreenChannel: MutableState<XtreamChannel?>,
    reorderedIds: List<Int>?,
    channels: List<XtreamChannel>,
    filteredLiveChannels: List<XtreamChannel>,
    groupChannels: List<XtreamChannel>,
    legacyFavoriteChannels: List<XtreamChannel>,
    librarySnapshot: MutableState<LibraryPreferencesSnapshot?>,
    hiddenCategoryIds: Set<String>,
    selectedCategory: MutableState<String>,
    lastPlayedChannel: MutableState<XtreamChannel?>,
    currentProgram: MutableState<XtreamProgram?>,
    delta: Int,
) {
    val active = fullscreenChannel.value ?: return
    val sequence = fullscreenChannelSequence(
        reorderedIds,
        channels,
        filteredLiveChannels,
        groupChannels,
        legacyFavoriteChannels,
        librarySnapshot,
        hiddenCategoryIds,
        selectedCategory,
        active,
    )
    val currentIndex = sequence.indexOfFirst { it.id == active.id }
    // Returns at either end of the sequence; there is no wrap-around.
    val target = sequence.getOrNull(currentIndex + delta) ?: return
    fullscreenChannel.value = target
    lastPlayedChannel.value = target
    currentProgram.value = currentProgram(programsByChannel[target.id] ?: emptyList())
}

private fun moveChannel(
    channels: List<XtreamChannel>,
    categoryChannels: List<XtreamChannel>,
    listState: LazyListState,
    channelOrderDraft: MutableState<List<XtreamChannel>?>,
    channelOrderRevision: MutableState<Int>,
    channelOrderDirty: MutableState<Boolean>,
    pendingChannelMove: MutableState<PendingChannelMove?>,
    channel: XtreamChannel,
    delta: Int,
) {
    // The neighbour is found in the shown list, but the move is applied to the full category
    // order, which may hold channels not shown here.
    val currentPosition = channels.indexOfFirst { it.id == channel.id }
    val target = channels.getOrNull(currentPosition + delta) ?: return
    val nextOrder = categoryChannels.toMutableList()
    val oldIndex = nextOrder.indexOfFirst { it.id == channel.id }
    val newIndex = nextOrder.indexOfFirst { it.id == target.id }
    // Nothing changes if either channel is missing from the category order.
    if (oldIndex < 0 || newIndex < 0) return

    // The channel takes the target's index. For example, moving A down in [A, B, C] gives old 0
    // and new 1, so B shifts up and the result is [B, A, C].
    nextOrder.add(newIndex, nextOrder.removeAt(oldIndex))
    // Captures the scroll position as it was when the move happened.
    val pendingMove = PendingChannelMove(
        channelId = channel.id,
        firstVisibleIndex = listState.firstVisibleItemIndex,
        firstVisibleOffset = listState.firstVisibleItemScrollOffset,
    )
    channelOrderDraft.value = nextOrder
    // The bump lets an in-flight save tell that a newer move replaced its draft.
    channelOrderRevision.value += 1
    channelOrderDirty.value = true
    pendingChannelMove.value = pendingMove
}

private fun finishChannelReordering(
    scope: CoroutineScope,
    channelOrderDraft: MutableState<List<XtreamChannel>?>,
    channelOrderDirty: MutableState<Boolean>,
    channelOrderRevision: MutableState<Int>,
    reorderingChannelId: MutableState<Int?>,
    pendingChannelMove: MutableState<PendingChannelMove?>,
    focusSerial: MutableState<Int>,
    focusCommand: MutableState<GuideFocusCommand?>,
    repository: LibraryPreferencesRepository,
    profileId: String,
    libraryState: MutableState<LibraryPreferencesSnapshot?>,
    settledChannelId: Int?,
) {
    // Only an edited draft is saved; an untouched draft is dropped below without a write.
    val savedOrder = channelOrderDraft.value?.takeIf { channelOrderDirty.value }
    // Captured now so the completion check compares against this save's revision.
    val savedRevision = channelOrderRevision.value
    reorderingChannelId.value = null
    pendingChannelMove.value = null
    settledChannelId?.let { channelId ->
        enqueueFocus(focusSerial, focusCommand, GuideFocusTarget.Reorder(channelId))
    }
    savedOrder ?: run {
        channelOrderDraft.value = null
        channelOrderDirty.value = false
        return
    }
    // The repository takes ids as strings, in display order.
    val orderedIds = savedOrder.map { it.id.toString() }
    scope.launch {
        // The repository call runs on the IO dispatcher, and its returned snapshot replaces the
        // library state.
        val snapshot = withContext(Dispatchers.IO) {
            repository.reorderChannels(profileId, orderedIds)
        }
        libraryState.value = snapshot
        // Keep the draft if another reorder started while this one was being saved.
        if (channelOrderRevision.value == savedRevision && reorderingChannelId.value == null) {
            channelOrderDraft.value = null
            channelOrderDirty.value = false
        }
    }
}

private fun moveInlineCategories(
    inlineCategories: MutableState<List<String>?>,
    movingCategory: MutableState<String?>,
    delta: Int,
) {
    val ids = inlineCategories.value?.toMutableList() ?: return
    // indexOf gives -1 when nothing is moving, which ends the call.
    val from = ids.indexOf(movingCategory.value)
    if (from < 0) return
    // Clamped to the list bounds. For example, in [a, b, c], moving b by 5 goes to index 2, giving
    // [a, c, b].
    val target = (from + delta).coerceIn(0, ids.lastIndex)
    // At an edge the clamp gives back the same index, so the state is not rewritten.
    if (target == from) return
    ids.add(target, ids.removeAt(from))
    inlineCategories.value = ids
}
