/*
 * Shows the favourites of one playlist profile, grouped by library type, and lets the user
 * reorganise them. MyListScreen reads group and item ids from a MyListRepository and maps them
 * onto the loaded channel, movie or series catalogs. It lays them out under a tab rail, a group
 * row and an action bar, in a fixed five-column grid. Selection mode and a small chain of dialogs
 * write changes through the repository, and each write bumps a revision counter so the remembered
 * reads run again. handleItemDirection moves D-pad focus out of the grid edges, and the private
 * chips, buttons and dialog frames give every control the same focus-driven colours.
 */
package com.elvimex.tv.ui.xtream

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.data.library.LibraryGroup
import com.elvimex.tv.data.library.MyListRepository
import com.elvimex.tv.data.library.SharedPreferencesLibraryPreferencesRepository
import com.elvimex.tv.data.library.libraryProfileId
import com.elvimex.tv.data.xtream.XtreamChannel
import com.elvimex.tv.data.xtream.XtreamMovie
import com.elvimex.tv.data.xtream.XtreamMovieCatalog
import com.elvimex.tv.data.xtream.XtreamMoviesResult
import com.elvimex.tv.data.xtream.XtreamSeries
import com.elvimex.tv.data.xtream.XtreamSeriesCatalog
import com.elvimex.tv.data.xtream.XtreamSeriesResult
import com.elvimex.tv.data.xtream.XtreamSession
import com.elvimex.tv.ui.theme.LocalMacawLanguage
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawBorder
import com.elvimex.tv.ui.theme.MacawFocusRing
import com.elvimex.tv.ui.theme.MacawFocusSurface
import com.elvimex.tv.ui.theme.MacawFocusSurfaceContent
import com.elvimex.tv.ui.theme.MacawInk
import com.elvimex.tv.ui.theme.MacawMuted
import com.elvimex.tv.ui.theme.MacawPanel
import com.elvimex.tv.ui.theme.MacawPanelStrong
import com.elvimex.tv.ui.theme.MacawPaper
import com.elvimex.tv.ui.theme.MacawSelectionSurface
import com.elvimex.tv.ui.theme.MacawText

/**
 * Posters per grid row; item navigation counts rows with it.
 */
private const val MY_LIST_COLUMNS = 5

/**
 * The favourite channels, movies and series of one playlist, one tab each. Each tab has a main
 * list and named groups; in selection mode items move to a group or leave My List.
 */
@Composable
fun MyListScreen(
    session: XtreamSession,
    cachedMovies: XtreamMovieCatalog?,
    cachedSeries: XtreamSeriesCatalog?,
    loadMovies: suspend () -> XtreamMoviesResult,
    loadSeries: suspend () -> XtreamSeriesResult,
    generation: Int,
    onLive: () -> Unit,
    onMovies: () -> Unit,
    onSeries: () -> Unit,
    onRefresh: () -> Unit,
    refreshing: Boolean,
    onSearch: () -> Unit,
    onShowPremium: () -> Unit,
    searchReturnFocusSignal: Int,
    onServerSettings: () -> Unit,
    onChannelSelected: (XtreamChannel, List<XtreamChannel>) -> Unit,
    onMovieSelected: (XtreamMovie) -> Unit,
    onSeriesSelected: (XtreamSeries) -> Unit,
    tab: String,
    openGroupId: Long?,
    focusedItemKey: String?,
    onTabOrGroupChanged: (String, Long?) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Remembered per context, so the same repository instance serves every read and write while
    // the screen stays composed.
    val repository: MyListRepository = remember(context) { SharedPreferencesLibraryPreferencesRepository(context) }
    // Every repository call is scoped by this id; new credentials give a new id and therefore a
    // different set of favourites and groups.
    val profileId = remember(session.credentials) { libraryProfileId(session.credentials) }
    val language = LocalMacawLanguage.current
    // Rebuilt only when the UI language changes; every label except the fixed tab and header names
    // comes from here.
    val strings = remember(language) { MyListBulkStrings.forLanguage(language) }

    // The tab and the open group (openGroupId) come from the browser, so they survive a visit to
    // an opened item.
    var selectedType by remember { mutableStateOf(MyListType.entries.firstOrNull { it.name == tab } ?: MyListType.CHANNELS) }
    // Read from openGroupId only on first composition; after that showTab and the group-delete
    // dialog set it and report the change through onTabOrGroupChanged.
    var selectedGroupId by remember { mutableStateOf(openGroupId) }
    // Bumped after every write, so groups and item lists are read again.
    var revision by remember { mutableStateOf(0) }
    // Kept as MutableState objects rather than delegated vars because the grid item builders
    // receive them and read or change the selection themselves.
    val selectionMode = remember { mutableStateOf(false) }
    val selectedItemIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Null means no dialog; each dialog variant leads to another by replacing this value.
    var dialog by remember { mutableStateOf<MyListDialog?>(null) }

    // Keyed on generation, so a new generation resets to the caller's cached catalog; if that is
    // null, the effect below fetches it.
    var movieCatalog by remember(generation) { mutableStateOf(cachedMovies) }
    var seriesCatalog by remember(generation) { mutableStateOf(cachedSeries) }
    // A catalog is fetched only when its tab is shown and nothing is cached.
    LaunchedEffect(generation, selectedType) {
        // Runs on entering the Movies tab or on a new generation; once a catalog is set, later
        // visits skip the fetch.
        if (selectedType == MyListType.MOVIES && movieCatalog == null) {
            // An error without a retained catalog leaves the value null, so the tab shows its
            // empty state until the tab or generation changes and the effect runs again.
            when (val result = loadMovies()) {
                is XtreamMoviesResult.Success -> movieCatalog = result.catalog
                is XtreamMoviesResult.Error -> result.retainedCatalog?.let { movieCatalog = it }
            }
        }
        if (selectedType == MyListType.SERIES && seriesCatalog == null) {
            when (val result = loadSeries()) {
                is XtreamSeriesResult.Success -> seriesCatalog = result.catalog
                is XtreamSeriesResult.Error -> result.retainedCatalog?.let { seriesCatalog = it }
            }
        }
    }

    // Re-read whenever revision changes, so a created, renamed or deleted group shows up right
    // after finish().
    val groups = remember(profileId, selectedType, revision) { repository.loadGroups(profileId, selectedType.libraryType) }
    // Null both when the main list is open and when the stored id no longer matches a group, for
    // example after a deletion; either way the main list is shown.
    val openGroup = groups.firstOrNull { it.id == selectedGroupId }
    // The main list reads only ungrouped favourites, so an item moved into a group leaves the main
    // list. Keying on the openGroup object makes a reloaded group trigger a fresh read.
    val itemIds = remember(profileId, selectedType, openGroup, revision) {
        openGroup?.let { repository.loadGroupItemIds(it.id) }
            ?: repository.loadUngroupedFavoriteIds(profileId, selectedType.libraryType)
    }
    // Favourites missing from the current catalog are left out.
    val channelItems = remember(itemIds, session.catalog) {
        // mapNotNull keeps the stored order and drops unknown ids: stored ["7", "9"] with only
        // channel 9 in the catalog gives [channel 9].
        val byId = session.catalog.channels.associateBy { it.id.toString() }
        itemIds.mapNotNull(byId::get)
    }
    val movieItems = remember(itemIds, movieCatalog) {
        // With no catalog yet the list is empty, so the Movies tab shows its empty state while
        // loading.
        val byId = movieCatalog?.movies.orEmpty().associateBy { it.id.toString() }
        itemIds.mapNotNull(byId::get)
    }
    val seriesItems = remember(itemIds, seriesCatalog) {
        val byId = seriesCatalog?.series.orEmpty().associateBy { it.id.toString() }
        itemIds.mapNotNull(byId::get)
    }
    // The visible ids in grid order. They key the grid items, and the bulk actions filter the
    // selection through them.
    val shownIds = when (selectedType) {
        MyListType.CHANNELS -> channelItems.map { it.id.toString() }
        MyListType.MOVIES -> movieItems.map { it.id.toString() }
        MyListType.SERIES -> seriesItems.map { it.id.toString() }
    }

    // One requester per tab chip, used for focus return and for Left out of the grid's first
    // column.
    val railFocusRequesters = remember { MyListType.entries.associateWith { FocusRequester() } }
    // A fresh map per tab; it is passed to the grid item builders and looked up by item id for
    // focus return and for Down moves into a shorter last row.
    val itemFocusRequesters = remember(selectedType) { mutableMapOf<String, FocusRequester>() }
    val selectItemsFocusRequester = remember { FocusRequester() }
    val bulkMoveFocusRequester = remember { FocusRequester() }
    val searchFocusRequester = remember { FocusRequester() }

    // Leaving selection mode always clears the chosen ids, so a later selection starts empty.
    fun endSelection() {
        selectionMode.value = false
        selectedItemIds.value = emptySet()
    }

    // Clears the selection before switching, so ids chosen in one list are never acted on in
    // another.
    fun showTab(type: MyListType, groupId: Long?) {
        endSelection()
        selectedType = type
        selectedGroupId = groupId
        // Reports the tab by its enum name, the same form the tab parameter is matched against on
        // the next composition.
        onTabOrGroupChanged(type.name, groupId)
    }

    // Focus goes back to the item that was opened, else to search when search was left, else to
    // the tab.
    LaunchedEffect(Unit) {
        // Waits one frame so the focus requesters are attached before any request is made.
        withFrameNanos { }
        // The key has the form "TYPE:id"; it is used only when its type matches the current tab,
        // so "MOVIES:42" on the Movies tab looks up item "42".
        val returnedItem = focusedItemKey
            ?.takeIf { it.startsWith("${selectedType.name}:") }
            ?.substringAfter(':')
            ?.let(itemFocusRequesters::get)
        when {
            // If that item's request fails, the when falls through to the search or tab branches.
            returnedItem != null && returnedItem.tryRequestFocus() -> Unit
            searchReturnFocusSignal > 0 -> searchFocusRequester.tryRequestFocus()
            else -> railFocusRequesters.getValue(selectedType).tryRequestFocus()
        }
    }

    // Back leaves selection mode, then an open group, and is otherwise the browser's.
    BackHandler(selectionMode.value || openGroup != null) {
        // Leaving a group goes through showTab, so the caller also learns that the main list is
        // open.
        if (selectionMode.value) endSelection() else showTab(selectedType, null)
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MacawInk)
            .padding(horizontal = 24.dp, vertical = 18.dp)
            .testTag("my_list"),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            MacawText("MY LIST", color = MacawPaper, fontSize = 20.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.weight(1f))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                MyListChip("LIVE", selected = false, onClick = onLive)
                MyListChip("MOVIES", selected = false, onClick = onMovies)
                MyListChip("SERIES", selected = false, onClick = onSeries)
                // The current screen, so OK does nothing.
                MyListChip("MY LIST", selected = true, onClick = {})
                // Holds the requester that focus returns to when the user comes back from search.
                MyListChip("SEARCH", selected = false, onClick = onSearch, modifier = Modifier.focusRequester(searchFocusRequester))
                MyListChip(if (refreshing) "REFRESHING…" else "REFRESH", selected = false, onClick = onRefresh)
                MyListChip("SETTINGS", selected = false, onClick = onServerSettings)
                MacawPremiumTopAction(onClick = onShowPremium)
            }
        }
        Spacer(Modifier.height(14.dp))
        // weight(1f) gives the rail and grid all the height left under the header.
        Row(Modifier.fillMaxWidth().weight(1f)) {
            Column(Modifier.width(170.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The rail follows the enum order of MyListType.
                MyListType.entries.forEach { type ->
                    MyListChip(
                        when (type) {
                            MyListType.CHANNELS -> "CHANNELS"
                            MyListType.MOVIES -> "MOVIES"
                            MyListType.SERIES -> "SERIES"
                        },
                        selected = type == selectedType,
                        onClick = { if (type != selectedType) showTab(type, null) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(railFocusRequesters.getValue(type)),
                    )
                }
            }
            Spacer(Modifier.width(18.dp))
            Column(Modifier.weight(1f)) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    item(key = "main") {
                        // Highlighted whenever no group is open, including when the stored group
                        // id no longer resolves.
                        MyListChip("MAIN LIST", selected = openGroup == null, onClick = { showTab(selectedType, null) })
                    }
                    // Keyed by group id, so renaming a group keeps its chip's identity and focus.
                    items(count = groups.size, key = { groups[it].id }) { index ->
                        val group = groups[index]
                        // OK on the open group shows its options.
                        MyListChip(
                            group.name,
                            selected = group == openGroup,
                            onClick = {
                                if (group == openGroup) dialog = MyListDialog.GroupOptions(group) else showTab(selectedType, group.id)
                            },
                        )
                    }
                }
                Spacer(Modifier.height(10.dp))
                // In selection mode the bar offers move, delete and cancel; otherwise it shows a
                // single chip that enters selection mode.
                if (selectionMode.value) {
                    Row(
                        modifier = Modifier.onPreviewKeyEvent(MyListSelectionBarKeyUp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The id filter keeps grid order and drops selected ids that are no longer
                        // shown; with nothing selected the chip does nothing.
                        MyListChip(
                            strings.moveToGroup,
                            selected = false,
                            onClick = {
                                if (selectedItemIds.value.isNotEmpty()) dialog = MyListDialog.PickGroups(shownIds.filter(selectedItemIds.value::contains))
                            },
                            modifier = Modifier.focusRequester(bulkMoveFocusRequester),
                        )
                        MyListChip(
                            strings.delete,
                            selected = false,
                            onClick = {
                                if (selectedItemIds.value.isNotEmpty()) dialog = MyListDialog.ConfirmDeleteItems(shownIds.filter(selectedItemIds.value::contains))
                            },
                        )
                        // Cancel only ends selection mode; nothing is written.
                        MyListChip(strings.cancel, selected = false, onClick = ::endSelection)
                        MacawText("${selectedItemIds.value.size} ${strings.selected}", color = MacawMuted, fontSize = 12.sp)
                    }
                } else {
                    // Entering selection mode needs at least one visible item, so an empty list
                    // never shows the bulk bar.
                    MyListChip(
                        strings.selectItems,
                        selected = false,
                        onClick = { if (shownIds.isNotEmpty()) selectionMode.value = true },
                        modifier = Modifier.focusRequester(selectItemsFocusRequester),
                    )
                }
                Spacer(Modifier.height(12.dp))
                // Each tab has its own empty-state title, body and numbered steps.
                if (shownIds.isEmpty()) {
                    when (selectedType) {
                        MyListType.CHANNELS -> MyListEmptyState(strings.emptyChannelTitle, strings.emptyChannelBody, strings.emptyChannelSteps)
                        MyListType.MOVIES -> MyListEmptyState(strings.emptyMovieTitle, strings.emptyMovieBody, strings.emptyMovieSteps)
                        MyListType.SERIES -> MyListEmptyState(strings.emptySeriesTitle, strings.emptySeriesBody, strings.emptySeriesSteps)
                    }
                } else {
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(MY_LIST_COLUMNS),
                        modifier = Modifier.fillMaxSize(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        when (selectedType) {
                            MyListType.CHANNELS -> {
                                // The builder returns a per-index item content, called below with
                                // the grid item scope. An opened channel is passed along with the
                                // whole visible list.
                                val content = ChannelGridItem(
                                    items = channelItems,
                                    selectionMode = selectionMode,
                                    selectedItemIds = selectedItemIds,
                                    onOpenChannel = { channel, _ -> onChannelSelected(channel, channelItems) },
                                    channels = channelItems,
                                    itemFocusRequesters = itemFocusRequesters,
                                    railFocusRequesters = railFocusRequesters,
                                    selectedType = selectedType,
                                    channelIds = shownIds,
                                    bulkMoveFocusRequester = bulkMoveFocusRequester,
                                    selectItemsFocusRequester = selectItemsFocusRequester,
                                )
                                // shownIds is built from channelItems in the same order, so index
                                // it maps each item to its own id key.
                                items(count = channelItems.size, key = { shownIds[it] }) { index -> content(this, index) }
                            }
                            MyListType.MOVIES -> {
                                val content = MovieGridItem(
                                    items = movieItems,
                                    selectionMode = selectionMode,
                                    selectedItemIds = selectedItemIds,
                                    onOpenMovie = onMovieSelected,
                                    itemFocusRequesters = itemFocusRequesters,
                                    railFocusRequesters = railFocusRequesters,
                                    selectedType = selectedType,
                                    movieIds = shownIds,
                                    bulkMoveFocusRequester = bulkMoveFocusRequester,
                                    selectItemsFocusRequester = selectItemsFocusRequester,
                                )
                                // Same keying as the channels branch: shownIds here is derived
                                // from movieItems.
                                items(count = movieItems.size, key = { shownIds[it] }) { index -> content(this, index) }
                            }
                            MyListType.SERIES -> {
                                val content = SeriesGridItem(
                                    items = seriesItems,
                                    selectionMode = selectionMode,
                                    selectedItemIds = selectedItemIds,
                                    onOpenSeriesItem = onSeriesSelected,
                                    itemFocusRequesters = itemFocusRequesters,
                                    railFocusRequesters = railFocusRequesters,
                                    selectedType = selectedType,
                                    seriesIds = shownIds,
                                    bulkMoveFocusRequester = bulkMoveFocusRequester,
                                    selectItemsFocusRequester = selectItemsFocusRequester,
                                )
                                // Same keying as the channels branch: shownIds here is derived
                                // from seriesItems.
                                items(count = seriesItems.size, key = { shownIds[it] }) { index -> content(this, index) }
                            }
                        }
                    }
                }
            }
        }
    }

    // Every write below is scoped to the current tab's library type.
    val itemType = selectedType.libraryType
    // Every change is written at once; the dialog closes and the lists are read again.
    fun finish() {
        dialog = null
        endSelection()
        revision += 1
    }
    // Shared by the PickGroups and GroupOptions dialogs; only one dialog is shown at a time, so
    // one requester serves both.
    val firstActionRequester = remember { FocusRequester() }
    // A group dialog opens with its first action focused.
    LaunchedEffect(dialog) {
        // The name and confirm dialogs are left out here because they focus their own field or
        // Cancel button.
        if (dialog is MyListDialog.PickGroups || dialog is MyListDialog.GroupOptions) focusValidateFieldAfterFrame(firstActionRequester)
    }
    when (val current = dialog) {
        null -> Unit
        is MyListDialog.PickGroups -> MyListDialogFrame(strings.chooseGroup, onDismiss = { dialog = null }) {
            // The group already open is not offered, so items are never moved into the list they
            // are in.
            val choices = groups.filter { it != openGroup }
            // The first group button takes the initial focus.
            choices.forEachIndexed { index, group ->
                MyListDialogButton(
                    onClick = {
                        repository.assignItemsToGroup(profileId, itemType, current.itemIds, group.id)
                        finish()
                    },
                    modifier = if (index == 0) Modifier.focusRequester(firstActionRequester) else Modifier,
                ) { color -> MyListActionsDialogLabel(group.name)(color) }
            }
            // Carries the chosen ids into NameGroup, so the new group receives them once it is
            // created.
            MyListDialogButton(
                onClick = { dialog = MyListDialog.NameGroup(assignItemIds = current.itemIds) },
                modifier = if (choices.isEmpty()) Modifier.focusRequester(firstActionRequester) else Modifier,
            ) { color ->
                MyListActionsDialogLabel(strings.newGroup)(color)
            }
            // Only offered inside a group. It assigns the items with a null group id and keeps
            // them as favourites.
            if (openGroup != null) {
                MyListDialogButton(onClick = {
                    repository.assignItemsToGroup(profileId, itemType, current.itemIds, null)
                    finish()
                }) { color -> MyListActionsDialogLabel(strings.moveToParent)(color) }
            }
            // Cancel closes the dialog but keeps selection mode and the chosen ids.
            MyListDialogButton(onClick = { dialog = null }) { color -> MyListActionsDialogLabel(strings.cancel)(color) }
        }
        is MyListDialog.NameGroup -> MyListNameGroupDialog(
            group = current.group,
            title = if (current.group == null) strings.newGroup else current.group.name,
            cancel = strings.cancel,
            onDismiss = { dialog = null },
            onSubmit = { name ->
                if (current.group == null) {
                    // If createGroup returns null, nothing is assigned, but finish() still closes
                    // the dialog and reloads.
                    repository.createGroup(profileId, itemType, name)?.let { created ->
                        if (current.assignItemIds.isNotEmpty()) {
                            repository.assignItemsToGroup(profileId, itemType, current.assignItemIds, created.id)
                        }
                    }
                } else {
                    // Renaming keeps the group's id, so the open group and its items stay in
                    // place.
                    repository.renameGroup(current.group.id, name)
                }
                finish()
            },
        )
        is MyListDialog.GroupOptions -> MyListDialogFrame(current.group.name, onDismiss = { dialog = null }) {
            // Rename reuses the name dialog with the group set, which seeds the field and switches
            // onSubmit to renameGroup.
            MyListDialogButton(
                onClick = { dialog = MyListDialog.NameGroup(group = current.group) },
                modifier = Modifier.focusRequester(firstActionRequester),
            ) { color ->
                MyListActionsDialogLabel("Rename")(color)
            }
            // The item count is read when Delete is pressed, so the confirmation message shows how
            // many favourites the group holds at that moment.
            MyListDialogButton(onClick = {
                dialog = MyListDialog.ConfirmDeleteGroup(current.group, repository.loadGroupItemIds(current.group.id).size)
            }) { color -> MyListActionsDialogLabel(strings.delete)(color) }
            // Cancel here changes nothing and keeps the group open.
            MyListDialogButton(onClick = { dialog = null }) { color -> MyListActionsDialogLabel(strings.cancel)(color) }
        }
        is MyListDialog.ConfirmDeleteGroup -> MyListConfirmDialog(
            title = strings.deleteGroupTitle,
            message = strings.deleteGroupMessage(current.group.name, current.itemCount),
            confirm = strings.confirmDelete,
            cancel = strings.cancel,
            onDismiss = { dialog = null },
            onConfirm = {
                repository.deleteGroupWithFavorites(current.group.id)
                selectedGroupId = null
                onTabOrGroupChanged(selectedType.name, null)
                finish()
            },
        )
        is MyListDialog.ConfirmDeleteItems -> MyListConfirmDialog(
            title = strings.deleteItemsTitle,
            message = strings.deleteItemsMessage(current.itemIds.size),
            confirm = strings.confirmDelete,
            cancel = strings.cancel,
            onDismiss = { dialog = null },
            onConfirm = {
                repository.removeFavorites(profileId, itemType, current.itemIds)
                finish()
            },
        )
    }
}

/**
 * D-pad moves out of a poster grid: Left from the first column to the tab, Up from the first row to
 * the action bar, and Down into a shorter last row onto its last item. Other moves are left to
 * the grid.
 */
internal fun handleItemDirection(
    railFocusRequesters: Map<MyListType, FocusRequester>,
    selectedType: MyListType,
    bulkMoveFocusRequester: FocusRequester,
    selectItemsFocusRequester: FocusRequester,
    selectionMode: MutableState<Boolean>,
    itemFocusRequesters: MutableMap<String, FocusRequester>,
    index: Int,
    ids: List<String>,
    key: Key,
): Boolean = when (key) {
    // The first column holds indices divisible by five: index 5 gives 5 % 5 == 0 and focus goes to
    // the tab. A failed request returns false, so the grid handles the key itself.
    Key.DirectionLeft -> index % MY_LIST_COLUMNS == 0 && railFocusRequesters.getValue(selectedType).tryRequestFocus()
    // The first row is indices 0 to 4. The target depends on the mode because the bar shows
    // different chips in selection mode.
    Key.DirectionUp -> index < MY_LIST_COLUMNS &&
        (if (selectionMode.value) bulkMoveFocusRequester else selectItemsFocusRequester).tryRequestFocus()
    // With 7 ids (lastIndex 6), index 3 gives 3 + 5 = 8 > 6, and row 0 is before row 1, so focus
    // goes to item 6. Index 1 gives 6, not above 6, so the grid moves straight down. Index 6 is
    // already on the last row.
    Key.DirectionDown -> index + MY_LIST_COLUMNS > ids.lastIndex &&
        index / MY_LIST_COLUMNS < ids.lastIndex / MY_LIST_COLUMNS &&
        itemFocusRequesters[ids.last()]?.tryRequestFocus() == true
    else -> false
}

/**
 * A poster tile whose border shows focus first, then selection. Key-downs go to onKey, and a true
 * result consumes the key.
 */
@Composable
internal fun MyListPoster(
    title: String,
    imageUrl: String?,
    onClick: () -> Unit,
    focusRequester: FocusRequester,
    channelArtwork: Boolean = false,
    selectionMode: Boolean,
    selected: Boolean,
    onKey: (Key) -> Boolean,
) {
    var focused by remember { mutableStateOf(false) }
    // The inner content is rebuilt only when one of these inputs changes; focus changes only swap
    // the colour passed to it.
    val content = remember(title, imageUrl, channelArtwork, selectionMode, selected) {
        MyListPosterContent(title, imageUrl, channelArtwork, selectionMode, selected)
    }
    Box(
        modifier = Modifier
            .focusRequester(focusRequester)
            .onFocusChanged { focused = it.isFocused }
            .onPreviewKeyEvent { event -> event.type == KeyEventType.KeyDown && onKey(event.key) }
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .background(if (focused) MacawFocusSurface else MacawPanel)
            .border(
                2.dp,
                when {
                    // Focus outranks selection, so a selected poster under focus shows the focus
                    // ring, not amber.
                    focused -> MacawFocusRing
                    selected -> MacawAmber
                    else -> MacawBorder
                },
                RoundedCornerShape(10.dp),
            )
            .padding(4.dp),
    ) {
        content(if (focused) MacawFocusSurfaceContent else MacawPaper)
    }
}

/**
 * A poster or channel logo from the artwork caches, loaded when it is not cached yet. Until then,
 * or without a picture, a label stands in.
 */
@Composable
internal fun Artwork(url: String?, isChannel: Boolean, modifier: Modifier) {
    // The first value comes straight from the cache, so an image already cached shows on the first
    // frame without a placeholder.
    val bitmap by produceState<Bitmap?>(
        initialValue = if (isChannel) ChannelLogoLoader.cached(url) else MovieArtworkLoader.cached(url, MovieArtworkLoader.Kind.POSTER),
        url,
        isChannel,
    ) {
        // The effect reruns when url or isChannel changes and checks the cache again before
        // starting a load.
        value = if (isChannel) ChannelLogoLoader.cached(url) else MovieArtworkLoader.cached(url, MovieArtworkLoader.Kind.POSTER)
        if (value == null) {
            value = if (isChannel) ChannelLogoLoader.load(url) else MovieArtworkLoader.load(url, MovieArtworkLoader.Kind.POSTER)
        }
    }
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(MacawPanelStrong),
        contentAlignment = Alignment.Center,
    ) {
        // Copied to a local value so the null check smart-casts for the Image call.
        val image = bitmap
        if (image != null) {
            Image(
                bitmap = image.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(if (isChannel) 14.dp else 0.dp),
                contentScale = if (isChannel) ContentScale.Fit else ContentScale.Crop,
            )
        } else {
            // Shown both while loading and when no picture can be had.
            MacawText(if (isChannel) "TV" else "NO ARTWORK", color = MacawMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * A pill-shaped chip whose background and text colour give focus priority over the selected state.
 */
@Composable
private fun MyListChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .clip(RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .background(
                when {
                    focused -> MacawFocusSurface
                    selected -> MacawSelectionSurface
                    else -> MacawPanel
                },
            )
            .border(2.dp, if (focused) MacawFocusRing else Color.Transparent, RoundedCornerShape(50))
            .padding(horizontal = 16.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        MacawText(
            text,
            color = when {
                focused -> MacawFocusSurfaceContent
                selected -> MacawAmber
                else -> MacawPaper
            },
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}

/**
 * Lists the steps numbered from 1: the first step shows as "1. ".
 */
@Composable
private fun MyListEmptyState(title: String, body: String, steps: List<String>) {
    Column(Modifier.fillMaxWidth().padding(top = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        MacawText(title, color = MacawPaper, fontSize = 18.sp, fontWeight = FontWeight.Black)
        MacawText(body, color = MacawMuted, fontSize = 13.sp)
        steps.forEachIndexed { index, step ->
            MacawText("${index + 1}. $step", color = MacawPaper, fontSize = 13.sp)
        }
    }
}

/**
 * A dialog of My List: a title over a column of buttons.
 */
@Composable
private fun MyListDialogFrame(
    title: String,
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Every My List dialog shares this width, test tag and header, with its content in an 8 dp
    // column.
    MacawDialog(width = 480.dp, onDismiss = onDismiss, modifier = Modifier.testTag("my_list_dialog")) {
        MacawDialogHeader(title = title)
        Spacer(Modifier.height(16.dp))
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            content()
        }
    }
}

/**
 * A full-width dialog button whose label is drawn in the colour that follows focus.
 */
@Composable
private fun MyListDialogButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    label: @Composable (Color) -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    // fillMaxWidth comes after the caller's modifier, so each dialog button spans the dialog
    // whatever modifier is passed in.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .onFocusChanged { focused = it.isFocused }
            .clip(RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .background(if (focused) MacawFocusSurface else MacawPanel)
            .border(2.dp, if (focused) MacawFocusRing else Color.Transparent, RoundedCornerShape(50))
            .padding(horizontal = 20.dp, vertical = 11.dp),
        contentAlignment = Alignment.Center,
    ) {
        label(if (focused) MacawFocusSurfaceContent else MacawPaper)
    }
}

/**
 * Confirm comes first and Cancel second. Dismissing, by Cancel or back, calls onDismiss.
 */
@Composable
private fun MyListConfirmDialog(
    title: String,
    message: String,
    confirm: String,
    cancel: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    val cancelRequester = remember { FocusRequester() }
    // Cancel is focused first, so a stray OK deletes nothing.
    LaunchedEffect(Unit) {
        // One frame passes so the Cancel requester is attached before focus is requested.
        withFrameNanos { }
        cancelRequester.tryRequestFocus()
    }
    MyListDialogFrame(title, onDismiss) {
        MacawText(message, color = MacawMuted, fontSize = 13.sp)
        Spacer(Modifier.height(8.dp))
        MyListDialogButton(onClick = onConfirm) { color -> MyListConfirmDialogConfirmLabel(confirm)(color) }
        MyListDialogButton(onClick = onDismiss, modifier = Modifier.focusRequester(cancelRequester)) { color ->
            MyListConfirmDialogCancelLabel(cancel)(color)
        }
    }
}

/**
 * Edits a group name; with no group the field starts empty and the dialog creates a group instead
 * of renaming one.
 */
@Composable
private fun MyListNameGroupDialog(
    group: LibraryGroup?,
    title: String,
    cancel: String,
    onDismiss: () -> Unit,
    onSubmit: (String) -> Unit,
) {
    // Seeded once from the group's current name; later edits stay local until Save.
    var name by remember { mutableStateOf(group?.name.orEmpty()) }
    val keyboard = LocalSoftwareKeyboardController.current
    val fieldRequester = remember { FocusRequester() }
    val saveRequester = remember { FocusRequester() }
    // The text field gets focus first, after one frame, so typing can start at once.
    LaunchedEffect(Unit) {
        withFrameNanos { }
        fieldRequester.tryRequestFocus()
    }
    MyListDialogFrame(title, onDismiss) {
        BasicTextField(
            value = name,
            onValueChange = { name = it },
            singleLine = true,
            textStyle = TextStyle(color = MacawPaper, fontSize = 16.sp),
            cursorBrush = SolidColor(MacawAmber),
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(fieldRequester)
                .onPreviewKeyEvent(GroupNameKeyHandler(keyboard, saveRequester))
                .clip(RoundedCornerShape(10.dp))
                .background(MacawPanel)
                .border(1.dp, MacawBorder, RoundedCornerShape(10.dp))
                .padding(horizontal = 14.dp, vertical = 12.dp)
                .testTag("my_list_group_name"),
        )
        Spacer(Modifier.height(8.dp))
        // A blank name leaves the dialog open and calls nothing, so onSubmit always gets a name
        // with visible characters.
        MyListDialogButton(
            onClick = { if (name.isNotBlank()) onSubmit(name) },
            modifier = Modifier.focusRequester(saveRequester),
        ) { color -> GroupNameSubmitLabel(creating = group == null)(color) }
        // Cancel closes the dialog without calling onSubmit, so nothing is written.
        MyListDialogButton(onClick = onDismiss) { color -> MyListActionsDialogLabel(cancel)(color) }
    }
}
