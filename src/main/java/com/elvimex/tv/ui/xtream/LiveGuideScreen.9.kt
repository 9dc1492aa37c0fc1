package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.elvimex.tv.data.xtream.XtreamCategory
import com.elvimex.tv.data.xtream.XtreamChannel
import com.elvimex.tv.ui.theme.MacawSidebar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun LiveCategoryColumn(
    categories: List<XtreamCategory>,
    selectedId: String?,
    itemFocus: Map<String, FocusRequester>,
    channels: List<XtreamChannel>,
    favoriteIds: Set<String>,
    recentChannels: List<XtreamChannel>,
    hiddenChannelIds: Set<String>,
    counts: Map<String, Int>,
    listState: LazyListState,
    headerFocus: FocusRequester,
    listFocus: FocusRequester,
    onExitLeft: () -> Unit,
    editMode: CategoryEditMode?,
    heldCategoryId: String?,
    searching: Boolean,
    searchTitle: String,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    collapsed: Set<String>,
    hidden: Set<String>,
    locked: Set<String>,
    favoriteFolders: Set<String>,
    pinnedFavoriteFolderId: String?,
    favoriteStreamFolderIds: Set<String>,
    onSelect: (String) -> Unit,
    onToggleCollapse: (Int) -> Unit,
    onToggleFavoriteFolder: (String) -> Unit,
    onToggleFavorite: (String) -> Unit,
    onConsumeCategory: (String) -> Unit,
    onStartSearch: (String) -> Unit,
    onCollapse: () -> Unit,
) {
    // Scroll jobs launched from moveCategoryFocus run in this scope and are cancelled when the
    // column leaves composition.
    val scope = rememberCoroutineScope()
    val showFavorites = favoriteIds.isNotEmpty()
    val showRecent = recentChannels.isNotEmpty()
    // Virtual heads come before the provider's own categories.
    val items = remember(categories, showFavorites, showRecent) {
        buildList {
            add(XtreamCategory("__all_live__", "All channels"))
            if (showRecent) add(
                XtreamCategory(
                    "__recently_watched_live__",
                    "Recently watched",
                ),
            )
            if (showFavorites) add(
                XtreamCategory(
                    "__favorite_live__",
                    "★ Favorites",
                ),
            )
            addAll(categories)
        }
    }
    // The index is rebuilt only when items change, while results are recomputed on every query
    // change.
    val searchIndex = remember(items) { categorySearchIndex(items) }
    val searchResults = remember(searchIndex, searchQuery) {
        searchIndex.search(searchQuery)
    }
    Column(
        modifier = Modifier
            .width(220.dp)
            .fillMaxHeight()
            .clip(RoundedCornerShape(12.dp))
            .background(MacawSidebar)
            .padding(10.dp),
    ) {
        val tips = categoryNavigationTips(editMode, heldCategoryId != null)
        // Back does not collapse the panel while a category edit mode is active. Keying on
        // editMode keeps the lambda reading the current mode.
        val collapseCategory = remember(editMode, onCollapse) {
            {
                if (editMode == null) onCollapse()
            }
        }
        // Only the first search result is consumed. With no results this does nothing.
        val playMatch = remember(searchResults, onConsumeCategory) {
            {
                val id = searchResults.firstOrNull()?.id
                if (id != null) onConsumeCategory(id)
            }
        }
        // The header takes focus on its own only outside edit mode.
        CategoryPanelHeader(
            tips = tips,
            searching = searching,
            headerFocus = headerFocus,
            listFocus = listFocus,
            onExitLeft = onExitLeft,
            onBack = collapseCategory,
            onPlayFirstMatch = playMatch,
            autoFocusHeader = editMode == null,
            searchTitle = searchTitle,
            onSearchQueryChange = onSearchQueryChange,
        )
        BoundaryOnlyCategoryFocus {
            CategoryPanel(
                visibleCategories = searchResults,
                counts = counts,
                selectedId = selectedId,
                editMode = editMode,
                heldCategoryId = heldCategoryId,
                collapsed = collapsed,
                hidden = hidden,
                locked = locked,
                favoriteFolders = favoriteFolders,
                pinnedFavoriteFolderId = pinnedFavoriteFolderId,
                favoriteStreamFolderIds = favoriteStreamFolderIds,
                favoriteIds = favoriteIds,
                hiddenChannelIds = hiddenChannelIds,
                recentChannels = recentChannels,
                channels = channels,
                itemFocus = itemFocus,
                listState = listState,
                headerFocus = headerFocus,
                onSelect = onSelect,
                onToggleCollapse = onToggleCollapse,
                onToggleFavoriteFolder = onToggleFavoriteFolder,
                onToggleFavorite = onToggleFavorite,
                onConsumeCategory = onConsumeCategory,
                onStartSearch = onStartSearch,
                scope = scope,
            )
        }
    }
}

/**
 * Moves focus by [delta] rows from [index]. A target row with a focus requester takes focus
 * directly; otherwise, or when the list has to scroll to the target's page first, the target id
 * is handed to [onMoveToCategory].
 */
internal fun moveCategoryFocus(
    listState: LazyListState,
    categories: List<XtreamCategory>,
    itemFocus: Map<String, FocusRequester>,
    onMoveToCategory: (String) -> Unit,
    scope: CoroutineScope,
    index: Int,
    delta: Int,
) {
    // The move is computed against the full list size, so the target stays within categories.
    val move = pageFocusMove(listState, index, delta, categories.size)
    // Already at the boundary.
    if (move.targetIndex == index) return

    val targetId = categories[move.targetIndex].id

    if (move.pageStartIndex == null) {
        val requester = itemFocus[targetId]
        // tryRequestFocus returns false when the requester is not attached to a row, so the id is
        // handed on instead of focus being lost.
        if (requester != null && requester.tryRequestFocus()) return
        onMoveToCategory(targetId)
        return
    }
    // A target on another page has no composed row and so no requester yet, so the list scrolls
    // there first and the id is handed on only after that.
    scope.launch {
        listState.scrollToItem(move.pageStartIndex)
        // Let the target row compose before moving to it.
        withFrameNanos { }
        onMoveToCategory(targetId)
    }
}
