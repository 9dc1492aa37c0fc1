package com.elvimex.tv.ui.xtream

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import com.elvimex.tv.data.library.CategoryOrderPreferencesRepository
import com.elvimex.tv.data.library.CategoryOrderSection
import com.elvimex.tv.data.library.LibraryPreferencesRepository
import com.elvimex.tv.data.xtream.XtreamCategory
import com.elvimex.tv.data.xtream.XtreamChannel
import com.elvimex.tv.data.xtream.XtreamProgram
import com.elvimex.tv.ui.theme.ChannelPreviewMode
import com.elvimex.tv.ui.theme.EpgTimelineWidth
import com.elvimex.tv.ui.theme.GuideRowSize
import com.elvimex.tv.ui.theme.MacawSettingsController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

private fun selectGuideFocusTarget(
    channelPreviewSelectionRelay: MutableSharedFlow<XtreamChannel?>,
    channelFirstItemRequester: FocusRequester,
    channelListFocusRequester: FocusRequester,
    selectedCategory: MutableState<String>,
    target: GuideFocusTarget,
) {
    // The preview selection is cleared before focus moves, so the previously selected channel does
    // not stay selected while the list takes focus.
    channelPreviewSelectionRelay.tryEmit(null)
    // The recently-watched category focuses its first item directly. Every other category hands
    // focus to the list as a whole.
    if (selectedCategory.value == "__recently_watched_live__") {
        channelFirstItemRequester.requestFocus()
    } else {
        channelListFocusRequester.requestFocus()
    }
}

private fun previewAndSelectChannel(
    previewFocusRelay: MutableSharedFlow<GuidePreviewFocus?>,
    channelPreviewSelectionRelay: MutableSharedFlow<XtreamChannel?>,
    rememberedCategoryChannelIds: SnapshotStateMap<String, Int>,
    selectedCategory: MutableState<String>,
    it: XtreamChannel,
) {
    previewFocusRelay.tryEmit(GuidePreviewFocus(channel = it))
    channelPreviewSelectionRelay.tryEmit(it)
    // This remembers the last chosen channel per category, keyed by the category value current at
    // the time of the call.
    rememberedCategoryChannelIds[selectedCategory.value] = it.id
}

/**
 * With preview mode OFF a single click records the channel and opens the play prompt at once. In
 * any other mode the first click only makes the channel the focused preview, and a second click on
 * the same id opens the prompt.
 */
private fun onChannelClickedWithPreview(
    settingsController: MacawSettingsController,
    focusedChannel: MutableState<XtreamChannel?>,
    focusedChannelId: MutableState<Int?>,
    showPlayConfirmDialog: MutableState<Boolean>,
    it: XtreamChannel,
) {
    when (settingsController.settings.channelPreviewMode) {
        ChannelPreviewMode.OFF -> {
            focusedChannel.value = it
            focusedChannelId.value = it.id
            showPlayConfirmDialog.value = true
        }
        else -> {
            // A second click on the channel already being previewed opens the play prompt.
            if (focusedChannel.value?.id == it.id) {
                showPlayConfirmDialog.value = true
            } else {
                focusedChannel.value = it
            }
        }
    }
}

private fun focusChannelPreview(
    channelPreviewSelectionRelay: MutableSharedFlow<XtreamChannel?>,
    previewFocusRelay: MutableSharedFlow<GuidePreviewFocus?>,
    it: XtreamChannel,
) {
    // Clearing the selection first leaves only a focus preview, with no committed selection, for
    // this channel.
    channelPreviewSelectionRelay.tryEmit(null)
    previewFocusRelay.tryEmit(GuidePreviewFocus(channel = it))
}

private fun toggleFavoriteOrFallback(
    supported: Boolean,
    toast: () -> Unit,
    libraryPreferences: MutableState<LibraryPreferencesSnapshot>,
    hiddenIds: Set<String>,
    visibleChannels: List<XtreamChannel>,
    libraryPreferencesRepository: LibraryPreferencesRepository,
    profileId: String,
    selectedCategory: MutableState<String>,
    categoryOrderVersion: MutableState<Int>,
    focusedChannel: MutableState<XtreamChannel?>,
    recordRating: XtreamChannel,
) {
    // When the feature is unsupported, only the toast fires and no preference is touched.
    if (!supported) {
        toast()
        return
    }
    // The new state is the inverse of the current one. Ids are compared as strings because
    // favoriteIds holds strings, so channel 42 is looked up as "42".
    val favorite = recordRating.id.toString() !in libraryPreferences.value.favoriteIds
    setChannelFavorite(
        hiddenIds,
        visibleChannels,
        libraryPreferencesRepository,
        profileId,
        libraryPreferences,
        selectedCategory,
        categoryOrderVersion,
        focusedChannel,
        recordRating,
        favorite,
    )
}

private fun focusChannelPreviewFromGrid(
    channelPreviewSelectionRelay: MutableSharedFlow<XtreamChannel?>,
    previewFocusRelay: MutableSharedFlow<GuidePreviewFocus?>,
    it: XtreamChannel,
) {
    channelPreviewSelectionRelay.tryEmit(null)
    previewFocusRelay.tryEmit(GuidePreviewFocus(channel = it))
}

private fun onChannelReorderClick(
    supported: Boolean,
    toast: () -> Unit,
    reorderingChannelId: MutableState<Int?>,
    scope: CoroutineScope,
    reorderedChannels: MutableState<List<XtreamChannel>>,
    reorderOriginalChannels: MutableState<List<XtreamChannel>>,
    reorderSaving: MutableState<Boolean>,
    reorderMessage: MutableState<String?>,
    channelOrderVersion: MutableState<Int>,
    reorderFocusIndex: MutableState<Int>,
    libraryPreferencesRepository: LibraryPreferencesRepository,
    profileId: String,
    libraryPreferences: MutableState<LibraryPreferencesSnapshot>,
    visibleChannels: List<XtreamChannel>,
    recordRating: XtreamChannel,
) {
    if (!supported) {
        toast()
        return
    }
    // Clicking a channel other than the one being moved, or clicking while nothing is being moved,
    // starts a new reorder with that channel. Clicking the channel already being moved finishes
    // the reorder and saves it.
    val movingChannelId = reorderingChannelId.value
    if (movingChannelId == null || movingChannelId != recordRating.id) {
        beginChannelReordering(
            visibleChannels,
            reorderedChannels,
            reorderOriginalChannels,
            reorderingChannelId,
            channelOrderVersion,
            reorderFocusIndex,
            recordRating,
        )
    } else {
        finishChannelReordering(
            scope,
            reorderedChannels,
            reorderOriginalChannels,
            reorderSaving,
            reorderingChannelId,
            reorderMessage,
            channelOrderVersion,
            reorderFocusIndex,
            libraryPreferencesRepository,
            profileId,
            libraryPreferences,
            recordRating.id,
        )
    }
}

private fun previewProgram(
    channelPreviewSelectionRelay: MutableSharedFlow<XtreamChannel?>,
    previewFocusRelay: MutableSharedFlow<GuidePreviewFocus?>,
    channel: XtreamChannel,
    program: XtreamProgram,
    programKey: GuideProgramKey,
) {
    channelPreviewSelectionRelay.tryEmit(null)
    previewFocusRelay.tryEmit(GuidePreviewFocus(channel = channel, program = program))
}

private fun applyCategoryReorder(
    supported: Boolean,
    toast: () -> Unit,
    filteredChoices: List<XtreamCategory>,
    showReorderSheet: MutableState<Boolean>,
    categoryTransientMessage: MutableState<String?>,
    reorderSelection: MutableState<List<String>>,
    reorderSearch: MutableState<String?>,
    editMode: MutableState<CategoryEditMode>,
) {
    if (!supported) {
        toast()
        return
    }
    // Each edit action closes the sheet and drops any transient message before switching mode, so
    // only one panel and message are shown.
    showReorderSheet.value = false
    categoryTransientMessage.value = null
    // The reorder sheet starts from the filtered categories in their current order, and its search
    // is cleared.
    reorderSelection.value = filteredChoices.map { it.id }
    reorderSearch.value = null
    editMode.value = CategoryEditMode.REORDER
}

private fun applyCategoryHide(
    supported: Boolean,
    toast: () -> Unit,
    filteredChoices: Set<String>,
    showReorderSheet: MutableState<Boolean>,
    categoryTransientMessage: MutableState<String?>,
    hideSelection: MutableState<Set<String>>,
    editMode: MutableState<CategoryEditMode>,
) {
    if (!supported) {
        toast()
        return
    }
    showReorderSheet.value = false
    categoryTransientMessage.value = null
    hideSelection.value = filteredChoices
    editMode.value = CategoryEditMode.HIDE
}

private fun openLockDialog(
    showReorderSheet: MutableState<Boolean>,
    categoryTransientMessage: MutableState<String?>,
    showLockDialog: MutableState<Boolean>,
) {
    showReorderSheet.value = false
    categoryTransientMessage.value = null
    showLockDialog.value = true
}

private fun closeAndOpenPanel(
    showReorderSheet: MutableState<Boolean>,
    showChannelSettingsSheet: MutableState<Boolean>,
) {
    showReorderSheet.value = false
    showChannelSettingsSheet.value = true
}

private fun closeAndOpenOtherPanel(
    showReorderSheet: MutableState<Boolean>,
    showTimelineSettingsSheet: MutableState<Boolean>,
) {
    showReorderSheet.value = false
    showTimelineSettingsSheet.value = true
}

private fun toggleCategoryTips(
    context: Context,
    showCategoryTips: MutableState<Boolean>,
    categoryTransientMessage: MutableState<String?>,
) {
    // The flag is flipped first, so both the saved value and the message reflect the new state.
    showCategoryTips.value = !showCategoryTips.value
    saveCategoryTipsVisible(context, showCategoryTips.value)
    categoryTransientMessage.value = if (showCategoryTips.value) "Tips box shown." else "Tips box hidden."
}

private fun onColorfulEpgToggle(
    supported: Boolean,
    toast: () -> Unit,
    settingsController: MacawSettingsController,
    showTimelineSettingsSheet: MutableState<Boolean>,
) {
    // When unsupported, the sheet is closed before the toast so the toast is not shown over it.
    if (!supported) {
        showTimelineSettingsSheet.value = false
        toast()
    } else {
        // The update receives a full copy of the current settings with only this flag inverted.
        // All other settings carry over unchanged.
        settingsController.update(settingsController.settings.copy(colorfulEpgEnabled = !settingsController.settings.colorfulEpgEnabled))
    }
}

private fun onTimelineToggle(settingsController: MacawSettingsController) {
    settingsController.update(settingsController.settings.copy(currentTimeLineEnabled = !settingsController.settings.currentTimeLineEnabled))
}

private fun onTimelineWidthSelected(
    supported: Boolean,
    toast: () -> Unit,
    settingsController: MacawSettingsController,
    showTimelineSettingsSheet: MutableState<Boolean>,
    timelineScrollOffset: MutableState<Int>,
    newWidth: EpgTimelineWidth,
) {
    if (!supported) {
        showTimelineSettingsSheet.value = false
        toast()
    } else {
        // The scroll offset is reset before the width changes, so an offset from the old width is
        // not applied to the new one.
        timelineScrollOffset.value = 0
        settingsController.update(settingsController.settings.copy(timelineWidth = newWidth))
    }
}

private fun onRowSizeSelected(
    supported: Boolean,
    toast: () -> Unit,
    settingsController: MacawSettingsController,
    showTimelineSettingsSheet: MutableState<Boolean>,
    newSize: GuideRowSize,
) {
    if (!supported) {
        showTimelineSettingsSheet.value = false
        toast()
    } else {
        settingsController.update(settingsController.settings.copy(rowSize = newSize))
    }
}

private fun onChannelLogosToggle(settingsController: MacawSettingsController) {
    settingsController.update(settingsController.settings.copy(showChannelLogos = !settingsController.settings.showChannelLogos))
}

private fun onChannelNumbersToggle(settingsController: MacawSettingsController) {
    settingsController.update(settingsController.settings.copy(showChannelNumbers = !settingsController.settings.showChannelNumbers))
}

private fun onFavoriteButtonsToggle(
    supported: Boolean,
    toast: () -> Unit,
    settingsController: MacawSettingsController,
    showChannelSettingsSheet: MutableState<Boolean>,
) {
    if (!supported) {
        showChannelSettingsSheet.value = false
        toast()
    } else {
        settingsController.update(settingsController.settings.copy(showFavoriteButtons = !settingsController.settings.showFavoriteButtons))
    }
}

private fun onReorderButtonsToggle(
    supported: Boolean,
    toast: () -> Unit,
    settingsController: MacawSettingsController,
    showChannelSettingsSheet: MutableState<Boolean>,
) {
    if (!supported) {
        showChannelSettingsSheet.value = false
        toast()
    } else {
        settingsController.update(settingsController.settings.copy(showReorderButtons = !settingsController.settings.showReorderButtons))
    }
}

private fun onPreviewModeSelected(
    supported: Boolean,
    toast: () -> Unit,
    settingsController: MacawSettingsController,
    showPreviewSettingsSheet: MutableState<Boolean>,
    newMode: ChannelPreviewMode,
) {
    if (!supported) {
        showPreviewSettingsSheet.value = false
        toast()
    } else {
        settingsController.update(settingsController.settings.copy(channelPreviewMode = newMode))
    }
}

private fun closeSheetAndFocus(
    showSettingsSheet: MutableState<Boolean>,
    focusRequester: FocusRequester,
) {
    showSettingsSheet.value = false
    focusRequester.tryRequestFocus()
}

private fun applyCategoryLock(
    selection: Set<String>,
    showLockDialog: MutableState<Boolean>,
    lockSelection: MutableState<Set<String>>,
    editMode: MutableState<CategoryEditMode>,
) {
    // The dialog closes before the lock selection is seeded and LOCK edit mode begins.
    showLockDialog.value = false
    lockSelection.value = selection
    editMode.value = CategoryEditMode.LOCK
}

private fun closeLockSheet(showLockDialog: MutableState<Boolean>) {
    showLockDialog.value = false
}

private fun selectCategory(
    category: String,
    unlockedCategory: MutableState<String?>,
    selectedCategory: MutableState<String>,
    pendingLockedCategory: MutableState<String?>,
) {
    // Choosing a category also marks it unlocked and drops any pending locked-category request.
    unlockedCategory.value = category
    selectedCategory.value = category
    pendingLockedCategory.value = null
}

private fun clearCategorySearch(pendingLockedCategory: MutableState<String?>) {
    pendingLockedCategory.value = null
}

private fun resetCategoryOrder(
    categoryOrderPreferencesRepository: CategoryOrderPreferencesRepository,
    profileId: String,
    categoryOrderVersion: MutableState<Int>,
    resetOrderVersion: MutableState<Int>,
    showResetDialog: MutableState<Boolean>,
    categoryTransientMessage: MutableState<String?>,
    selectedCategory: MutableState<String>,
) {
    // Only the LIVE section's category order is reset for this profile.
    categoryOrderPreferencesRepository.reset(
        profileId,
        CategoryOrderSection.LIVE,
    )
    // Both versions are bumped so that state keyed on them recomputes after the reset.
    categoryOrderVersion.value = categoryOrderVersion.value + 1
    resetOrderVersion.value = resetOrderVersion.value + 1
    showResetDialog.value = false
    categoryTransientMessage.value = "Category settings reset successfully."
    // Selection falls back to the all-live category once custom settings are gone.
    selectedCategory.value = "__all_live__"
}

private fun closeResetDialog(
    showResetDialog: MutableState<Boolean>,
    showReorderSheet: MutableState<Boolean>,
) {
    // Dismissing the reset dialog returns to the reorder sheet, not to the guide.
    showResetDialog.value = false
    showReorderSheet.value = true
}

private fun clearMessageAndShowPanel(
    categoryTransientMessage: MutableState<String?>,
    showChannelSettingsSheet: MutableState<Boolean>,
) {
    // The transient message is cleared before the channel settings panel opens, so it does not
    // show behind the panel.
    categoryTransientMessage.value = null
    showChannelSettingsSheet.value = true
}
