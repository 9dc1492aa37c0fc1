package com.elvimex.tv.ui.xtream

import androidx.activity.OnBackPressedDispatcher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import com.elvimex.tv.data.library.CategoryOrderPreferencesRepository
import com.elvimex.tv.data.library.CategoryOrderSection
import com.elvimex.tv.data.library.LibraryPreferencesSnapshot
import com.elvimex.tv.data.library.LivePlaybackPreferences
import com.elvimex.tv.data.library.LivePlaybackPreferencesRepository
import com.elvimex.tv.data.xtream.XtreamCatchupProgram
import com.elvimex.tv.data.xtream.XtreamCategory
import com.elvimex.tv.data.xtream.XtreamChannel
import com.elvimex.tv.data.xtream.XtreamClient
import com.elvimex.tv.data.xtream.XtreamSession
import com.elvimex.tv.playback.LivePlayerController
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Fixed id of the recently watched row, used as its focus target.
 */
private const val RECENTLY_WATCHED_CATEGORY_ID = "__recently_watched_live__"

/**
 * Leaves category edit mode. When [saveChanges] is set, the draft of the active edit mode is
 * persisted. Afterwards the selection is moved away from categories that are hidden or that
 * just became locked.
 */
private fun exitCategoryEdit(
    hiddenCategoryIds: Set<String>,
    hiddenDraftState: MutableState<Set<String>?>,
    lockedDraftState: MutableState<Set<String>?>,
    editModeState: MutableState<CategoryEditMode?>,
    orderDraftState: MutableState<List<String>?>,
    repository: CategoryOrderPreferencesRepository,
    profileId: String,
    orderVersionState: MutableState<Int>,
    visibilityVersionState: MutableState<Int>,
    selectedOrderCategoryState: MutableState<String?>,
    selectedCategoryState: MutableState<String>,
    unlockedCategoryState: MutableState<String?>,
    hasFavoritesTab: Boolean,
    categories: List<XtreamCategory>,
    preferencesState: MutableState<LibraryPreferencesSnapshot>,
    saveChanges: Boolean
) {
    // Both drafts are read before they are reset further down, because the selection checks after
    // the reset still need them.
    val hiddenDraft = hiddenDraftState.value
    val lockedDraft = lockedDraftState.value
    if (saveChanges) {
        when (editModeState.value) {
            CategoryEditMode.Ordering -> {
                val order = orderDraftState.value
                if (order != null) {
                    repository.save(profileId, CategoryOrderSection.LIVE, order)
                    // The version counter is bumped only when a draft existed, so closing ordering
                    // without touching anything triggers no reload.
                    orderVersionState.value = orderVersionState.value + 1
                }
            }
            CategoryEditMode.Hiding -> {
                val hidden = hiddenDraftState.value
                if (hidden != null) {
                    repository.saveHidden(profileId, CategoryOrderSection.LIVE, hidden)
                    // Hiding and locking share one visibility version counter.
                    visibilityVersionState.value = visibilityVersionState.value + 1
                }
            }
            CategoryEditMode.Locking -> {
                val locked = lockedDraftState.value
                if (locked != null) {
                    repository.saveLocked(profileId, CategoryOrderSection.LIVE, locked)
                    visibilityVersionState.value = visibilityVersionState.value + 1
                }
            }
            null -> Unit
        }
    }
    orderDraftState.value = null
    hiddenDraftState.value = null
    lockedDraftState.value = null
    selectedOrderCategoryState.value = null
    editModeState.value = null
    // Both the saved hidden set and the hidden draft are checked, so the selection moves away from
    // a category hidden in the draft even when the changes are discarded.
    if (hiddenCategoryIds.contains(selectedCategoryState.value) ||
        (hiddenDraft ?: emptySet()).contains(selectedCategoryState.value)
    ) {
        selectedCategoryState.value = "__all_live__"
    }
    // This runs only when saving and the selected category is in the locked draft. Any one-time
    // unlock is dropped and the first candidate outside the draft is chosen. The candidate order
    // is all, then favorites, then categories in list order. For example, with a locked draft of
    // {"__all_live__", "5"}, no favorites and categories [5, 7], the selection becomes "7".
    if (saveChanges && (lockedDraft ?: emptySet()).contains(selectedCategoryState.value)) {
        unlockedCategoryState.value = null
        val candidates = buildList {
            add("__all_live__")
            // Favorites count as a candidate only when the tab exists and at least one favorite is
            // stored.
            if (hasFavoritesTab && preferencesState.value.favoriteIds.isNotEmpty()) {
                add("__favorite_live__")
            }
            addAll(categories.map { it.id })
        }
        // Falls back to a placeholder id when every category is locked.
        val firstUnlocked = candidates.firstOrNull { !(lockedDraft ?: emptySet()).contains(it) }
        selectedCategoryState.value = firstUnlocked ?: "__macaw_blocked_category__"
        return
    }
}

internal fun confirmCategoryEdit(
    editModeState: MutableState<CategoryEditMode?>,
    hiddenCategoryIds: Set<String>,
    hiddenDraftState: MutableState<Set<String>?>,
    lockedDraftState: MutableState<Set<String>?>,
    orderDraftState: MutableState<List<String>?>,
    repository: CategoryOrderPreferencesRepository,
    profileId: String,
    orderVersionState: MutableState<Int>,
    visibilityVersionState: MutableState<Int>,
    selectedOrderCategoryState: MutableState<String?>,
    selectedCategoryState: MutableState<String>,
    unlockedCategoryState: MutableState<String?>,
    hasFavoritesTab: Boolean,
    categories: List<XtreamCategory>,
    preferencesState: MutableState<LibraryPreferencesSnapshot>,
    statusMessageState: MutableState<String?>
) {
    // The mode is read before exitCategoryEdit runs, because that call sets editModeState to null
    // and the message would otherwise always be null.
    val mode = editModeState.value
    exitCategoryEdit(
        hiddenCategoryIds,
        hiddenDraftState,
        lockedDraftState,
        editModeState,
        orderDraftState,
        repository,
        profileId,
        orderVersionState,
        visibilityVersionState,
        selectedOrderCategoryState,
        selectedCategoryState,
        unlockedCategoryState,
        hasFavoritesTab,
        categories,
        preferencesState,
        true
    )
    // With no active mode the status message is cleared to null rather than left unchanged.
    statusMessageState.value = when (mode) {
        CategoryEditMode.Ordering -> "Category order saved successfully."
        CategoryEditMode.Hiding -> "Category visibility updated successfully."
        CategoryEditMode.Locking -> "Parental control settings updated successfully."
        null -> null
    }
}

/**
 * With no dispatcher the press is ignored.
 */
internal fun pressBack(backPressedDispatcher: OnBackPressedDispatcher?) {
    backPressedDispatcher?.onBackPressed()
}

internal fun openChannelActionMenu(channelActionMenuOpenState: MutableState<Boolean>) {
    channelActionMenuOpenState.value = true
}

internal fun switchToPreviousFullscreenChannel(
    channelIdByCategory: SnapshotStateMap<String, Int>,
    selectedCategoryState: MutableState<String>,
    liveChannels: List<XtreamChannel>,
    recentChannels: List<XtreamChannel>,
    searchResults: List<XtreamChannel>,
    filteredChannels: List<XtreamChannel>,
    visibleChannels: List<XtreamChannel>,
    preferencesState: MutableState<LibraryPreferencesSnapshot>,
    lockedCategoryIds: Set<String>,
    unlockedCategoryState: MutableState<String?>,
    focusQueueState: MutableState<List<GuideFocusTarget>>,
    focusTokenState: MutableState<Int>
) {
    // -1 steps to the previous channel and 1 to the next. Otherwise both wrappers pass the same
    // arguments.
    switchFullscreenChannel(
        channelIdByCategory,
        selectedCategoryState,
        liveChannels,
        recentChannels,
        searchResults,
        filteredChannels,
        visibleChannels,
        preferencesState,
        lockedCategoryIds,
        unlockedCategoryState,
        focusQueueState,
        focusTokenState,
        -1
    )
}

internal fun switchToNextFullscreenChannel(
    channelIdByCategory: SnapshotStateMap<String, Int>,
    selectedCategoryState: MutableState<String>,
    liveChannels: List<XtreamChannel>,
    recentChannels: List<XtreamChannel>,
    searchResults: List<XtreamChannel>,
    filteredChannels: List<XtreamChannel>,
    visibleChannels: List<XtreamChannel>,
    preferencesState: MutableState<LibraryPreferencesSnapshot>,
    lockedCategoryIds: Set<String>,
    unlockedCategoryState: MutableState<String?>,
    focusQueueState: MutableState<List<GuideFocusTarget>>,
    focusTokenState: MutableState<Int>
) {
    switchFullscreenChannel(
        channelIdByCategory,
        selectedCategoryState,
        liveChannels,
        recentChannels,
        searchResults,
        filteredChannels,
        visibleChannels,
        preferencesState,
        lockedCategoryIds,
        unlockedCategoryState,
        focusQueueState,
        focusTokenState,
        1
    )
}

internal fun showEpgGrid(epgGridVisibleState: MutableState<Boolean>) {
    epgGridVisibleState.value = true
}

internal fun ignoreCatchupDismiss() {
}

internal fun ignoreCatchupRefresh() {
}

internal fun playCatchupProgram(
    controller: LivePlayerController,
    client: XtreamClient,
    session: XtreamSession,
    catchupPlaybackState: MutableState<CatchupPlayback?>,
    catchupProgramState: MutableState<XtreamCatchupProgram?>,
    channel: XtreamChannel,
    program: XtreamCatchupProgram
) {
    // The catchup playback is recorded before playing starts, and the pending program choice is
    // cleared.
    catchupPlaybackState.value = CatchupPlayback(channel, program)
    catchupProgramState.value = null
    controller.play(
        channel.id,
        program.title,
        client.catchupStreamUrl(session.credentials, channel, program),
        isCatchup = true
    )
}

internal fun stopCatchupPlayback(
    controller: LivePlayerController,
    catchupPlaybackState: MutableState<CatchupPlayback?>,
    playerEpochState: MutableState<Int>
) {
    // Stopping and finishing do the same steps. The epoch is increased after the player is
    // cleared, so anything keyed on it sees a change.
    catchupPlaybackState.value = null
    controller.stopAndClear()
    playerEpochState.value = playerEpochState.value + 1
}

internal fun finishCatchupPlayback(
    controller: LivePlayerController,
    catchupPlaybackState: MutableState<CatchupPlayback?>,
    playerEpochState: MutableState<Int>
) {
    catchupPlaybackState.value = null
    controller.stopAndClear()
    playerEpochState.value = playerEpochState.value + 1
}

internal fun focusReturnTarget(
    returnFocusTargetState: MutableState<GuideFocusTarget>,
    focusQueueState: MutableState<List<GuideFocusTarget>>,
    focusTokenState: MutableState<Int>
) {
    enqueueFocus(focusQueueState, focusTokenState, returnFocusTargetState.value)
}

internal fun clearEpgGridJumpTarget(epgGridJumpTargetState: MutableState<GuideProgramKey?>) {
    epgGridJumpTargetState.value = null
}

internal fun openChannelSearch(channelSearchOpenState: MutableState<Boolean>) {
    channelSearchOpenState.value = true
}

internal fun updateChannelSearchQuery(channelSearchQueryState: MutableState<String>, query: String) {
    channelSearchQueryState.value = query
}

/** Applies a click on a category row according to the active edit mode. */
internal fun toggleCategoryInEdit(
    editableCategoryIds: HashSet<String>,
    editModeState: MutableState<CategoryEditMode?>,
    selectedOrderCategoryState: MutableState<String?>,
    hiddenDraftState: MutableState<Set<String>?>,
    lockedDraftState: MutableState<Set<String>?>,
    categoryId: String
) {
    when (editModeState.value) {
        // Clicking the category already selected for ordering deselects it. Ids outside
        // editableCategoryIds are ignored in every mode.
        CategoryEditMode.Ordering -> if (editableCategoryIds.contains(categoryId)) {
            selectedOrderCategoryState.value =
                if (categoryId == selectedOrderCategoryState.value) null else categoryId
        }
        CategoryEditMode.Hiding -> if (editableCategoryIds.contains(categoryId)) {
            // A null draft is treated as an empty set, so the first click in a mode starts a
            // draft.
            hiddenDraftState.value = (hiddenDraftState.value ?: emptySet()).toggle(categoryId)
        }
        CategoryEditMode.Locking -> if (editableCategoryIds.contains(categoryId)) {
            lockedDraftState.value = (lockedDraftState.value ?: emptySet()).toggle(categoryId)
        }
        null -> Unit
    }
}

/** Selects a category, asking for the PIN first when it is locked and not yet unlocked. */
internal fun selectCategory(
    lockedCategoryIds: Set<String>,
    unlockedCategoryState: MutableState<String?>,
    pinPromptCategoryState: MutableState<String?>,
    selectedCategoryState: MutableState<String>,
    categoryId: String
) {
    // A locked category opens the PIN prompt and leaves the selection unchanged, unless it is the
    // one category currently unlocked.
    if (lockedCategoryIds.contains(categoryId) && unlockedCategoryState.value != categoryId) {
        pinPromptCategoryState.value = categoryId
    } else {
        // Moving to a different category drops the unlock, so at most one locked category is open
        // at a time.
        if (selectedCategoryState.value != categoryId) {
            unlockedCategoryState.value = null
        }
        selectedCategoryState.value = categoryId
    }
}

/** Focuses the channel last used in the selected category, or its first channel. */
internal fun focusSelectedCategoryChannel(
    channelIdByCategory: SnapshotStateMap<String, Int>,
    selectedCategoryState: MutableState<String>,
    liveChannels: List<XtreamChannel>,
    recentChannels: List<XtreamChannel>,
    searchResults: List<XtreamChannel>,
    preferencesState: MutableState<LibraryPreferencesSnapshot>,
    lockedCategoryIds: Set<String>,
    unlockedCategoryState: MutableState<String?>,
    focusQueueState: MutableState<List<GuideFocusTarget>>,
    focusTokenState: MutableState<Int>,
    focusedCategoryId: String
) {
    val categoryId = selectedCategoryState.value
    val categoryChannels = channelsForCategory(
        liveChannels,
        recentChannels,
        searchResults,
        preferencesState,
        lockedCategoryIds,
        unlockedCategoryState,
        categoryId
    )
    val rememberedChannelId = channelIdByCategory[categoryId]
    // When nothing is remembered for the category, or the remembered channel is no longer listed,
    // the first channel is used. An empty category enqueues no focus.
    val channel = categoryChannels.firstOrNull { rememberedChannelId != null && it.id == rememberedChannelId }
        ?: categoryChannels.firstOrNull()
    if (channel != null) {
        enqueueFocus(focusQueueState, focusTokenState, GuideFocusTarget.Channel(channel.id))
    }
}

internal fun focusCategory(
    focusQueueState: MutableState<List<GuideFocusTarget>>,
    focusTokenState: MutableState<Int>,
    categoryId: String
) {
    enqueueFocus(focusQueueState, focusTokenState, GuideFocusTarget.Category(categoryId))
}

internal fun moveFromCategoryToLiveTab(
    returnFocusTargetState: MutableState<GuideFocusTarget>,
    focusQueueState: MutableState<List<GuideFocusTarget>>,
    focusTokenState: MutableState<Int>,
    categoryId: String
) {
    returnFocusTargetState.value = GuideFocusTarget.Category(categoryId)
    enqueueFocus(focusQueueState, focusTokenState, GuideFocusTarget.LiveTab)
}

internal fun moveFromCategoriesToLiveTab(
    currentCategoryId: String?,
    editModeState: MutableState<CategoryEditMode?>,
    returnFocusTargetState: MutableState<GuideFocusTarget>,
    focusQueueState: MutableState<List<GuideFocusTarget>>,
    focusTokenState: MutableState<Int>
) {
    // While a category edit mode is active this does nothing, and focus stays in the category
    // list.
    if (editModeState.value == null) {
        // Without a current category the previous return target is kept.
        if (currentCategoryId != null) {
            returnFocusTargetState.value = GuideFocusTarget.Category(currentCategoryId)
        }
        enqueueFocus(focusQueueState, focusTokenState, GuideFocusTarget.LiveTab)
    }
}

internal fun moveFromPreviewToLiveTab(
    returnFocusTargetState: MutableState<GuideFocusTarget>,
    focusQueueState: MutableState<List<GuideFocusTarget>>,
    focusTokenState: MutableState<Int>
) {
    returnFocusTargetState.value = GuideFocusTarget.Preview
    enqueueFocus(focusQueueState, focusTokenState, GuideFocusTarget.LiveTab)
}

internal fun focusPreviewExitTarget(
    previewExitTargetState: MutableState<GuideFocusTarget>,
    focusQueueState: MutableState<List<GuideFocusTarget>>,
    focusTokenState: MutableState<Int>
) {
    enqueueFocus(focusQueueState, focusTokenState, previewExitTargetState.value)
}

internal fun openPreviewChannelMenu(
    previewChannelState: MutableState<XtreamChannel?>,
    channelActionMenuOpenState: MutableState<Boolean>
) {
    // The menu opens only while a preview channel exists.
    if (previewChannelState.value != null) {
        channelActionMenuOpenState.value = true
    }
}

/** Opens the category playlist when enabled, otherwise runs [openDefault]. */
internal fun openCategoryPlaylist(
    usePlaylist: Boolean,
    openDefault: () -> Unit,
    selectedCategoryState: MutableState<String>,
    playlistCategoryState: MutableState<String>,
    liveChannels: List<XtreamChannel>,
    recentChannels: List<XtreamChannel>,
    searchResults: List<XtreamChannel>,
    preferencesState: MutableState<LibraryPreferencesSnapshot>,
    lockedCategoryIds: Set<String>,
    unlockedCategoryState: MutableState<String?>,
    playlistChannelsState: MutableState<List<XtreamChannel>>,
    playlistVisibleState: MutableState<Boolean>
) {
    if (!usePlaylist) {
        openDefault()
    } else {
        playlistCategoryState.value = selectedCategoryState.value
        // The result of toList is a new list, so the playlist holds the channels as they were when
        // it was opened.
        playlistChannelsState.value = channelsForCategory(
            liveChannels,
            recentChannels,
            searchResults,
            preferencesState,
            lockedCategoryIds,
            unlockedCategoryState,
            selectedCategoryState.value
        ).toList()
        playlistVisibleState.value = true
    }
}

internal fun openGuideSettings(guideSettingsOpenState: MutableState<Boolean>) {
    guideSettingsOpenState.value = true
}

internal fun focusFirstChannel(
    channels: List<XtreamChannel>,
    focusQueueState: MutableState<List<GuideFocusTarget>>,
    focusTokenState: MutableState<Int>
) {
    val channel = channels.firstOrNull()
    if (channel != null) {
        enqueueFocus(focusQueueState, focusTokenState, GuideFocusTarget.Channel(channel.id))
    }
}

/** Clears the stored live playback preferences and returns to the "all" category. */
internal fun resetLivePlaybackPreferences(
    repository: LivePlaybackPreferencesRepository,
    profileId: String,
    livePlaybackPreferencesState: MutableState<LivePlaybackPreferences>,
    selectedCategoryState: MutableState<String>,
    focusQueueState: MutableState<List<GuideFocusTarget>>,
    focusTokenState: MutableState<Int>
) {
    repository.clear(profileId)
    // After clearing, the state is reloaded from the repository so that it matches what load
    // returns for a cleared profile.
    livePlaybackPreferencesState.value = repository.load(profileId)
    selectedCategoryState.value = "__all_live__"
    // Focus goes to the same "all" category that was just selected.
    enqueueFocus(focusQueueState, focusTokenState, GuideFocusTarget.Category("__all_live__"))
}

internal fun requestFocusOn(requester: FocusRequester) {
    requester.requestFocus()
}

internal fun focusFirstRecentChannel(
    channels: List<XtreamChannel>,
    focusQueueState: MutableState<List<GuideFocusTarget>>,
    focusTokenState: MutableState<Int>
) {
    val channel = channels.firstOrNull()
    if (channel != null) {
        enqueueFocus(focusQueueState, focusTokenState, GuideFocusTarget.Channel(channel.id))
    }
}

internal fun focusRecentlyWatchedCategory(
    focusQueueState: MutableState<List<GuideFocusTarget>>,
    focusTokenState: MutableState<Int>
) {
    enqueueFocus(focusQueueState, focusTokenState, GuideFocusTarget.Category(RECENTLY_WATCHED_CATEGORY_ID))
}

internal fun focusFirstCategoryChannel(
    channels: List<XtreamChannel>,
    focusQueueState: MutableState<List<GuideFocusTarget>>,
    focusTokenState: MutableState<Int>
) {
    val channel = channels.firstOrNull()
    if (channel != null) {
        enqueueFocus(focusQueueState, focusTokenState, GuideFocusTarget.Channel(channel.id))
    }
}

/**
 * Resets the pending request and focuses the selected category when it is listed, otherwise
 * [fallbackCategoryId].
 */
internal fun returnFocusToCategories(
    pendingRequests: MutableSharedFlow<String?>,
    categoryIds: List<String>,
    fallbackCategoryId: String?,
    selectedCategoryState: MutableState<String>,
    focusQueueState: MutableState<List<GuideFocusTarget>>,
    focusTokenState: MutableState<Int>
) {
    // tryEmit does not suspend, so this can run outside a coroutine. Its result is not checked
    // here.
    pendingRequests.tryEmit(null)
    val selectedCategoryId = selectedCategoryState.value
    // For example, with "12" selected and categoryIds ["3", "4"], the fallback is focused. When
    // the fallback is also null, no focus is enqueued.
    val target = selectedCategoryId.takeIf { categoryIds.contains(it) } ?: fallbackCategoryId
    if (target != null) {
        enqueueFocus(focusQueueState, focusTokenState, GuideFocusTarget.Category(target))
    }
}

internal fun focusTarget(
    focusQueueState: MutableState<List<GuideFocusTarget>>,
    focusTokenState: MutableState<Int>,
    target: GuideFocusTarget
) {
    enqueueFocus(focusQueueState, focusTokenState, target)
}

internal fun focusProgram(
    epgGridScrollIndexState: MutableState<Int>,
    focusQueueState: MutableState<List<GuideFocusTarget>>,
    focusTokenState: MutableState<Int>,
    scrollIndex: Int,
    target: GuideProgramKey
) {
    // Negative indices are clamped, so -3 scrolls to row 0. The scroll index is set before the
    // program focus is enqueued.
    epgGridScrollIndexState.value = scrollIndex.coerceAtLeast(0)
    enqueueFocus(focusQueueState, focusTokenState, GuideFocusTarget.Program(target))
}
