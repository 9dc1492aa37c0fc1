/*
 * Builds the composable row for one category in the live guide's category list, turning shared
 * screen state into the flags and callbacks that GuideCategory takes. One instance holds all
 * list-wide state, so a lazy list can call Item once per index. Each callback is a small action
 * object wrapped in remember, keyed on the values it captures, so it is rebuilt only when one of
 * them changes. The current edit mode decides whether a row's marks come from a draft set or from
 * the moving id.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.elvimex.tv.data.xtream.XtreamCategory
import com.elvimex.tv.data.xtream.XtreamChannel
import kotlinx.coroutines.CoroutineScope

/**
 * Holds state shared by every row; items is what Item indexes into, while visibleCategories only
 * goes on to the focus up and down actions.
 */
class CategoryItemContent(
    private val items: List<XtreamCategory>,
    private val channelCountByCategory: Map<String, Int>,
    private val selectedId: String,
    private val editMode: CategoryEditMode?,
    private val movableCategoryIds: Set<String>,
    private val movingCategoryId: String?,
    private val hiddenDraft: Set<String>,
    private val lockedDraft: Set<String>,
    private val lockedCategoryIds: Set<String>,
    private val hiddenCategoryIds: Set<String>,
    private val onToggleEdit: (String) -> Unit,
    private val unlockedCategoryId: String?,
    private val onActivate: (String) -> Unit,
    private val focusRequesters: Map<String, FocusRequester>,
    private val channels: List<XtreamChannel>,
    private val recentlyWatchedChannels: List<XtreamChannel>,
    private val favoriteChannelIds: Set<String>,
    private val categoryIdsWithChannels: Set<String>,
    private val onMoveToChannels: (String) -> Unit,
    private val onMoveToTopBar: (String) -> Unit,
    private val onMoveCategories: (Int) -> Unit,
    private val searchRequester: FocusRequester,
    private val listState: LazyListState,
    private val visibleCategories: List<XtreamCategory>,
    private val onMoveToCategory: (String) -> Unit,
    private val scope: CoroutineScope,
) {
    /**
     * Renders the row at index, which must lie within items; the category id must also be a key of
     * focusRequesters, since getValue throws otherwise.
     */
    @Composable
    fun Item(index: Int) {
        val category = items[index]
        // A category missing from channelCountByCategory shows a count of 0. In HIDE mode the
        // hidden flag follows the unsaved hiddenDraft instead of the saved set, so toggles show at
        // once. blockRepeatedUp is true only on the first row, except in REORDER mode while a
        // category is moving; for example, index 0 with editMode LOCK gives true.
        GuideCategory(
            categoryId = category.id,
            title = category.name,
            count = channelCountByCategory[category.id] ?: 0,
            selected = selectedId == category.id,
            editMode = editMode,
            showMoveHandle = movableCategoryIds.contains(category.id),
            editMarked =
                when (editMode) {
                    // Outside edit mode no row is marked.
                    null -> false
                    // In REORDER mode only the category being moved is marked.
                    CategoryEditMode.REORDER -> category.id == movingCategoryId
                    // HIDE and LOCK mark rows from their draft sets, not the saved ones.
                    CategoryEditMode.HIDE -> category.id in hiddenDraft
                    CategoryEditMode.LOCK -> category.id in lockedDraft
                },
            locked = category.id in lockedCategoryIds,
            hidden =
                category.id in
                    (if (editMode == CategoryEditMode.HIDE) hiddenDraft else hiddenCategoryIds),
            blockRepeatedUp = index == 0 && (editMode != CategoryEditMode.REORDER || movingCategoryId == null),
            onClick =
                remember(
                    editMode,
                    onToggleEdit,
                    category,
                    lockedCategoryIds,
                    unlockedCategoryId,
                    onActivate,
                ) {
                    // The remember keys are exactly the constructor arguments, so the cached click
                    // action is rebuilt whenever any value it holds changes.
                    LiveCategoryClickAction(
                        editMode,
                        onToggleEdit,
                        category,
                        lockedCategoryIds,
                        unlockedCategoryId,
                        onActivate,
                    )
                },
            focusRequester = focusRequesters.getValue(category.id),
            // Whether the selected category (including the built-in ones) has channels to move into
            hasChannels =
                when (selectedId) {
                    "__favorite_live__" -> favoriteChannelIds.isNotEmpty()
                    "__all_live__" -> channels.isNotEmpty()
                    "__recently_watched_live__" -> recentlyWatchedChannels.isNotEmpty()
                    else -> categoryIdsWithChannels.contains(selectedId)
                },
            onMoveToChannels =
                remember(
                    editMode,
                    onMoveToChannels,
                    selectedId,
                ) {
                    // Keyed on selectedId instead of this row's category, so every row hands the
                    // selected category's id to the move-to-channels action.
                    LiveCategoryMoveToChannelsAction(
                        editMode,
                        onMoveToChannels,
                        selectedId,
                    )
                },
            onMoveToTopBar =
                remember(
                    editMode,
                    onMoveToTopBar,
                    category,
                ) {
                    // Unlike the channels action, this one captures the row's own category.
                    LiveCategoryMoveToTopBarAction(
                        editMode,
                        onMoveToTopBar,
                        category,
                    )
                },
            onMoveUp =
                remember(
                    editMode,
                    movingCategoryId,
                    onMoveCategories,
                    index,
                    searchRequester,
                    listState,
                    visibleCategories,
                    focusRequesters,
                    onMoveToCategory,
                    scope,
                ) {
                    // Only the up action receives searchRequester; its remember keys list the same
                    // ten values it is built from.
                    LiveCategoryFocusUpAction(
                        editMode,
                        movingCategoryId,
                        onMoveCategories,
                        index,
                        searchRequester,
                        listState,
                        visibleCategories,
                        focusRequesters,
                        onMoveToCategory,
                        scope,
                    )
                },
            onMoveDown =
                remember(
                    editMode,
                    movingCategoryId,
                    onMoveCategories,
                    listState,
                    visibleCategories,
                    focusRequesters,
                    onMoveToCategory,
                    scope,
                    index,
                ) {
                    // The down action takes the up action's values minus searchRequester; its keys
                    // are listed in another order, which does not change when it is rebuilt.
                    LiveCategoryFocusDownAction(
                        editMode,
                        movingCategoryId,
                        onMoveCategories,
                        index,
                        listState,
                        visibleCategories,
                        focusRequesters,
                        onMoveToCategory,
                        scope,
                    )
                },
        )
    }
}
