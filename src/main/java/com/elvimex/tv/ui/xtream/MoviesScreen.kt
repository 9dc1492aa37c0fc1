/*
 * Builds the movie browser. MoviesScreen loads the catalogue through loadMovies and joins it with
 * the saved category order, the hidden and locked sets and the playback history, then shows a
 * category column beside a paged grid or list of movies. Selection, paging and edit drafts live in
 * MutableState holders that are handed to the row and cell builders, so focusing a category or a
 * card updates the grid, the title and the movie to open. Opening a card swaps the browser for
 * MovieDetails. Its PLAY sets playingMovie, which swaps in VodPlayer with the screen's single
 * LivePlayerController, and leaving the player saves the position to the playback store. The
 * suspend helpers scroll or turn the page before moving focus, and the smaller composables draw
 * the top bar, the search field, the rows, the cards and the messages.
 */
package com.elvimex.tv.ui.xtream

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.elvimex.tv.data.library.CategoryOrderSection
import com.elvimex.tv.data.library.LibraryItemType
import com.elvimex.tv.data.library.MoviePlaybackRecord
import com.elvimex.tv.data.library.SharedPreferencesCategoryOrderPreferencesRepository
import com.elvimex.tv.data.library.SharedPreferencesLibraryPreferencesRepository
import com.elvimex.tv.data.library.SharedPreferencesMoviePlaybackPreferencesRepository
import com.elvimex.tv.data.library.libraryProfileId
import com.elvimex.tv.data.xtream.XtreamCategory
import com.elvimex.tv.data.xtream.XtreamClient
import com.elvimex.tv.data.xtream.XtreamMovie
import com.elvimex.tv.data.xtream.XtreamMovieCatalog
import com.elvimex.tv.data.xtream.XtreamMovieDetails
import com.elvimex.tv.data.xtream.XtreamMovieDetailsResult
import com.elvimex.tv.data.xtream.XtreamMoviesResult
import com.elvimex.tv.data.xtream.XtreamSession
import com.elvimex.tv.entitlement.LocalMacawEntitlementController
import com.elvimex.tv.playback.LivePlaybackFailure
import com.elvimex.tv.playback.LivePlayerController
import com.elvimex.tv.playback.PlaybackProfile
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawAppBackground
import com.elvimex.tv.ui.theme.MacawBorder
import com.elvimex.tv.ui.theme.MacawError
import com.elvimex.tv.ui.theme.MacawFocusContent
import com.elvimex.tv.ui.theme.MacawFocusRing
import com.elvimex.tv.ui.theme.MacawFocusSurface
import com.elvimex.tv.ui.theme.MacawMuted
import com.elvimex.tv.ui.theme.MacawPanel
import com.elvimex.tv.ui.theme.MacawPanelStrong
import com.elvimex.tv.ui.theme.MacawPaper
import com.elvimex.tv.ui.theme.MacawSelectionSurface
import com.elvimex.tv.ui.theme.MacawSidebar
import com.elvimex.tv.ui.theme.MacawText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** The synthetic category listing the movies of the playback history, newest first. */
private const val RECENTLY_WATCHED_MOVIES_ID = "__recently_watched_movies__"

/**
 * The MOVIES section: a category column (Recently watched first, then the provider's categories
 * in the saved order, with reorder, hide and lock editing), a paged poster grid or list with view
 * and sort controls, the movie details and the player. Locked categories open only after the
 * parental PIN. [selectedMovieId] and [selectedCategoryId] open a movie chosen in My List or
 * Search; leaving its details then calls [onSelectionFinished].
 */
@Composable
internal fun MoviesScreen(
    session: XtreamSession,
    client: XtreamClient,
    onLive: () -> Unit,
    onSeries: () -> Unit,
    onMyList: () -> Unit,
    onSelectionFinished: () -> Unit,
    onRefreshServers: () -> Unit,
    refreshing: Boolean,
    onSearch: () -> Unit,
    onShowPremium: () -> Unit,
    searchReturnFocusSignal: Int,
    onServerSettings: () -> Unit,
    serverSettingsFocusSignal: Int,
    onChangePlaylist: () -> Unit,
    selectedMovieId: Int?,
    selectedCategoryId: String?,
    returnToMyList: Boolean,
    returnToSearch: Boolean,
    modifier: Modifier = Modifier,
    loadMovies: suspend () -> XtreamMoviesResult,
    cached: XtreamMovieCatalog?,
    refreshGeneration: Int,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val credentials = session.credentials
    // The profile id is recomputed only when the credentials change. It keys every per-profile
    // store and remembered state below.
    val profileId = remember(credentials) { libraryProfileId(credentials) }
    // The three repositories are built once and are not keyed on the profile, because each of
    // their calls passes profileId.
    val categoryOrder = remember { SharedPreferencesCategoryOrderPreferencesRepository(context) }
    val library = remember { SharedPreferencesLibraryPreferencesRepository(context) }
    val moviePlayback = remember { SharedPreferencesMoviePlaybackPreferencesRepository(context) }
    // Rebuilt for each profile, so the saved view and sort follow the profile.
    val browsePreferences = remember(profileId) { CatalogBrowsePreferences(context, profileId, "movies") }

    // Keyed on the credentials, so a new login starts again from the cached catalogue. Loading is
    // true only when there is no cache to show.
    var catalog by remember(credentials) { mutableStateOf(cached) }
    var loading by remember(credentials) { mutableStateOf(cached == null) }
    var loadError by remember(credentials) { mutableStateOf<String?>(null) }
    var newlyAddedMovieIds by remember(credentials) { mutableStateOf(emptySet<Int>()) }
    // Runs again for new credentials and for each new refreshGeneration. `before` holds the
    // catalogue as it stood when this run began, and newly added IDs are measured against it. The
    // loading flag is raised only when nothing is on screen, so a refresh keeps the current grid
    // visible.
    LaunchedEffect(credentials, refreshGeneration) {
        val before = catalog
        loading = before == null
        // The result is either Success or Error, and both branches fall through to clear the
        // loading flag.
        when (val result = movieRequest(loadMovies)) {
            is XtreamMoviesResult.Success -> {
                catalog = result.catalog
                loadError = null
                // Movies the provider added since the catalog this screen opened with.
                if (before != null) {
                    // Example: the earlier IDs are {1, 2} and the new ones {1, 2, 3}, which gives
                    // {3}. On the first load `before` is null, so no movie is marked NEW.
                    val known = before.movies.mapTo(HashSet()) { it.id }
                    newlyAddedMovieIds = result.catalog.movies.mapNotNullTo(HashSet()) { it.id.takeIf { id -> id !in known } }
                }
            }
            is XtreamMoviesResult.Error -> {
                // A retained catalogue replaces the current one only when the error carries one.
                // The message is set either way, but the grid shows it only when there is no
                // catalogue at all.
                result.retainedCatalog?.let { catalog = it }
                loadError = catalogFailureMessage(result.message, result.failure)
            }
        }
        // Cleared after both outcomes.
        loading = false
    }

    // These snapshots are read once per profile. Later writes replace them with the value the
    // store returns or reloads, so the screen never edits them in place.
    val playbackSnapshot = remember(profileId) { mutableStateOf(moviePlayback.load(profileId)) }
    val librarySnapshotState = remember(profileId) { mutableStateOf(library.load(profileId, LibraryItemType.MOVIE)) }
    val viewModeState = remember(profileId) { mutableStateOf(browsePreferences.view()) }
    val sortState = remember(profileId) { mutableStateOf(browsePreferences.sort()) }

    // Category editing and the parental lock.
    val categoryVersion = remember { mutableStateOf(0) }
    // The mode is null when no edit is in progress. The three drafts and the inline order below
    // are filled only for their own mode and are all cleared by finishCategoryEdit.
    val categoryEditModeState = remember { mutableStateOf<CategoryEditMode?>(null) }
    val movingCategoryIdState = remember { mutableStateOf<String?>(null) }
    val hiddenDraftState = remember { mutableStateOf<Set<String>?>(null) }
    val lockedDraftState = remember { mutableStateOf<Set<String>?>(null) }
    val inlineCategoryOrderState = remember { mutableStateOf<List<String>?>(null) }
    // At most one category is unlocked by the PIN at a time, and unlocking another replaces it.
    // The pending id is the category whose PIN dialog is showing.
    val unlockedCategoryIdState = remember { mutableStateOf<String?>(null) }
    val pendingLockedCategoryIdState = remember { mutableStateOf<String?>(null) }
    // Seeded from the selectedCategoryId parameter and reset only for new credentials. A later
    // change of the parameter under the same login does not move the selection.
    val selectedCategoryIdState = remember(credentials) { mutableStateOf(selectedCategoryId) }
    var pinForLockEditing by remember { mutableStateOf(false) }
    var showEditMenu by remember { mutableStateOf(false) }
    var categoryQuery by remember { mutableStateOf("") }

    // Before the first load both lists are empty, so the column and the grid start empty.
    val categories = catalog?.categories.orEmpty()
    val movies = catalog?.movies.orEmpty()
    val moviesById = remember(movies) { movies.associateBy { it.id } }
    // Recomputed when the provider's categories or the version change, from the current category
    // IDs.
    val orderedIds = remember(categories, categoryVersion.value) {
        categoryOrder.order(profileId, CategoryOrderSection.MOVIES, categories.map { it.id })
    }
    // Keyed on the profile and the version but not on the categories.
    val savedHiddenCategoryIds = remember(profileId, categoryVersion.value) {
        categoryOrder.hiddenIds(profileId, CategoryOrderSection.MOVIES)
    }
    // Passed the categories themselves rather than only their IDs.
    val savedLockedCategoryIds = remember(categories, categoryVersion.value) {
        categoryOrder.lockedIdsWithAdultDefaults(profileId, CategoryOrderSection.MOVIES, categories)
    }
    // The history lists only movies the catalog still holds, and none from a locked category.
    val recentlyWatched = remember(playbackSnapshot.value, moviesById, savedLockedCategoryIds) {
        // Example: the history is [7, 3, 9], movie 3 is gone from the catalogue and movie 9 sits
        // in a locked category, which leaves [7]. The history's order is kept.
        playbackSnapshot.value.recentlyWatchedMovieIds
            .mapNotNull { moviesById[it] }
            .withoutLockedCategories(savedLockedCategoryIds) { it.categoryId }
    }
    val categoriesById = remember(categories) { categories.associateBy { it.id } }
    val editMode = categoryEditModeState.value
    // Keyed on whether the history is empty rather than on the list itself, so history changes
    // that keep it non-empty do not rebuild the column. During REORDER the inline order takes
    // precedence over the saved one. Recently watched is left out while editing, so it cannot be
    // moved, hidden or locked.
    val listedCategories = remember(categoriesById, orderedIds, inlineCategoryOrderState.value, savedHiddenCategoryIds, editMode, recentlyWatched.isNotEmpty()) {
        val order = inlineCategoryOrderState.value ?: orderedIds
        buildList {
            if (editMode == null && recentlyWatched.isNotEmpty()) add(XtreamCategory(RECENTLY_WATCHED_MOVIES_ID, "Recently watched"))
            // Hidden categories stay listed while editing, so they can be shown again.
            order.mapNotNull { categoriesById[it] }
                .filter { editMode != null || it.id !in savedHiddenCategoryIds }
                .forEach(::add)
        }
    }
    // The index is rebuilt whenever the listed categories change, and the query is matched through
    // it.
    val searchIndex = remember(listedCategories) { CategorySearchIndex(listedCategories) }
    val visibleCategories = remember(searchIndex, categoryQuery) { searchIndex.search(categoryQuery) }
    // Holds only the provider's categories, so the synthetic Recently watched never counts as
    // movable and its row shows no checkbox while hiding or locking.
    val movableCategoryIds = remember(categories) { categories.mapTo(HashSet()) { it.id } }
    val movieCountByCategory = remember(movies, recentlyWatched) {
        // Adding the pair puts the history size under the synthetic ID. Example: three movies in
        // category "5" and two in the history give {"5": 3, recently watched: 2}.
        movies.groupingBy { it.categoryId }.eachCount() + (RECENTLY_WATCHED_MOVIES_ID to recentlyWatched.size)
    }
    // Until a category is chosen, the first one that is not locked is shown.
    LaunchedEffect(listedCategories, savedLockedCategoryIds) {
        if (selectedCategoryIdState.value == null || listedCategories.none { it.id == selectedCategoryIdState.value }) {
            listedCategories.firstOrNull { it.id !in savedLockedCategoryIds }?.let { selectedCategoryIdState.value = it.id }
        }
    }
    val currentCategoryId = selectedCategoryIdState.value
    // False when nothing is selected, which in turn empties the movie list below.
    val accessible = currentCategoryId != null && canAccessCategoryContent(
        currentCategoryId,
        currentCategoryId,
        savedLockedCategoryIds,
        unlockedCategoryIdState.value,
    )
    // A category that cannot be accessed yields no movies, so its titles are not listed until the
    // PIN unlocks it.
    val visibleMovies = remember(movies, recentlyWatched, currentCategoryId, accessible, sortState.value) {
        when {
            !accessible -> emptyList()
            currentCategoryId == RECENTLY_WATCHED_MOVIES_ID -> sortMovies(recentlyWatched, sortState.value)
            else -> sortMovies(movies.filter { it.categoryId == currentCategoryId }, sortState.value)
        }
    }

    // Focus.
    val categoryState = rememberLazyListState()
    val gridState = rememberLazyGridState()
    // New requesters are made whenever the listed categories change, so a requester only matches
    // rows of the current list.
    val categoryRequesters = remember(listedCategories) { listedCategories.associate { it.id to FocusRequester() }.toMutableMap() }
    // Filled and emptied by registeredMovieFocusRequester as cards enter and leave composition, so
    // only composed cards can be focused by ID.
    val movieRequesters = remember { mutableMapOf<Int, FocusRequester>() }
    // A one-slot array serves as a mutable holder whose writes do not trigger recomposition.
    val focusedCategoryId = remember { arrayOfNulls<String>(1) }
    val categorySearch = remember { FocusRequester() }
    val moviesTab = remember { FocusRequester() }
    val searchRequester = remember { FocusRequester() }
    val settingsRequester = remember { FocusRequester() }
    val viewControl = remember { FocusRequester() }
    val sortControl = remember { FocusRequester() }
    val recentlyWatchedDelete = remember { FocusRequester() }
    // The index in visibleMovies of the first movie on the current page.
    val pageStartState = remember { mutableStateOf(0) }
    // Below, a page size of zero or less turns paging off and shows the whole list.
    val pageSize = viewModeState.value.itemsPerPage
    val columns = viewModeState.value.columns
    val selectedMovieState = remember { mutableStateOf<XtreamMovie?>(null) }
    val openedMovieState = remember(credentials) { mutableStateOf<XtreamMovie?>(null) }

    // Changing the category, the sort or the view returns to the first page and the top of the
    // grid.
    LaunchedEffect(currentCategoryId, sortState.value, viewModeState.value) {
        pageStartState.value = 0
        gridState.scrollToItem(0)
    }
    // Both signals are counters. Zero, the starting value, requests nothing, and each new positive
    // value refocuses its top-bar button.
    LaunchedEffect(searchReturnFocusSignal) {
        if (searchReturnFocusSignal > 0) requestFocusSafely(searchRequester)
    }
    LaunchedEffect(serverSettingsFocusSignal) {
        if (serverSettingsFocusSignal > 0) requestFocusSafely(settingsRequester)
    }
    // A movie chosen in My List or Search opens once the catalog holds it; one of a locked
    // category first asks for the PIN.
    var selectionOpened by remember(credentials, selectedMovieId) { mutableStateOf(false) }
    // Runs again when the unlocked category changes. After the PIN is verified, the access check
    // passes on the next run and the movie opens.
    LaunchedEffect(selectedMovieId, moviesById, savedLockedCategoryIds, unlockedCategoryIdState.value) {
        // Waits when there is no selection or the catalogue does not hold the movie yet; a later
        // catalogue change runs this again.
        val movie = selectedMovieId?.let { moviesById[it] } ?: return@LaunchedEffect
        if (selectionOpened) return@LaunchedEffect
        selectedCategoryIdState.value = movie.categoryId
        selectedMovieState.value = movie
        if (!canAccessCategoryContent(movie.categoryId, movie.categoryId, savedLockedCategoryIds, unlockedCategoryIdState.value)) {
            pendingLockedCategoryIdState.value = movie.categoryId
            return@LaunchedEffect
        }
        selectionOpened = true
        openedMovieState.value = movie
    }
    // First focus goes to the first movie, or to the movie list's category when it has none.
    var initialFocusDone by remember(credentials) { mutableStateOf(false) }
    // Waits one frame so the grid has composed and registered its card requesters before focus is
    // requested. The flag stops later list changes from taking focus again.
    LaunchedEffect(visibleMovies, initialFocusDone) {
        // Nothing is focused before the catalogue exists.
        if (initialFocusDone || catalog == null) return@LaunchedEffect
        withFrameNanos { }
        if (visibleMovies.isNotEmpty()) {
            RequestFirstMovie(visibleMovies, pageSize, gridState, columns, pageStartState, movieRequesters)(this)
        } else {
            currentCategoryId?.let { id -> categoryRequesters[id]?.let(::requestFocusSafely) }
        }
        initialFocusDone = true
    }

    // Playback: one controller for the screen; its position is saved when the screen leaves.
    var playingMovie by remember { mutableStateOf<XtreamMovie?>(null) }
    var playbackResumeMs by remember { mutableStateOf(0L) }
    var playbackError by remember { mutableStateOf<String?>(null) }
    // Remembered without a key, so the same controller lives as long as the screen. Only an Error
    // failure produces a message; any other failure kind sets playbackError to null.
    val playerController = remember {
        LivePlayerController(
            context,
            onFailure = { failure ->
                playbackError = (failure as? LivePlaybackFailure.Error)?.let { playbackFailureMessage("This movie", it.technicalCode) }
            },
            profile = PlaybackProfile.VOD,
        )
    }
    // rememberUpdatedState lets the dispose effect read the movie playing at disposal time, not
    // the one playing when the effect started.
    val latestPlayingMovieState = rememberUpdatedState(playingMovie)
    DisposableEffect(playerController) {
        // Keyed on the controller, which never changes, so the effect is set up once and disposed
        // when the screen leaves composition.
        MoviesScreenDisposeEffect(playerController, latestPlayingMovieState, moviePlayback, profileId)
    }
    PlaybackLifecycleEffect(playerController)

    // When the movie came from My List or Search, control goes back through onSelectionFinished.
    // Otherwise, one frame after the browser returns, focus moves to the card of the last selected
    // movie, turning the page if needed. If that movie is no longer listed (index -1), focus is
    // left alone.
    fun closeDetails() {
        openedMovieState.value = null
        if (returnToMyList || returnToSearch) {
            onSelectionFinished()
        } else {
            scope.launch {
                withFrameNanos { }
                val index = visibleMovies.indexOfFirst { it.id == selectedMovieState.value?.id }
                if (index >= 0) requestMovie(visibleMovies, pageSize, gridState, columns, pageStartState, movieRequesters, index)
            }
        }
    }

    // With save, only the draft of the active mode is written, and the version increment reloads
    // the saved sets. Without save, the drafts are dropped. In both cases every draft and the mode
    // are cleared, which ends editing.
    fun finishCategoryEdit(save: Boolean) {
        if (save) {
            when (categoryEditModeState.value) {
                CategoryEditMode.REORDER -> inlineCategoryOrderState.value?.let {
                    categoryOrder.save(profileId, CategoryOrderSection.MOVIES, it)
                }
                CategoryEditMode.HIDE -> hiddenDraftState.value?.let {
                    categoryOrder.saveHidden(profileId, CategoryOrderSection.MOVIES, it)
                }
                CategoryEditMode.LOCK -> lockedDraftState.value?.let {
                    categoryOrder.saveLocked(profileId, CategoryOrderSection.MOVIES, it)
                    // If the selected category is now locked, its PIN unlock is dropped, so
                    // opening it asks for the PIN again.
                    if (selectedCategoryIdState.value in it) unlockedCategoryIdState.value = null
                }
                null -> Unit
            }
            categoryVersion.value++
        }
        categoryEditModeState.value = null
        movingCategoryIdState.value = null
        hiddenDraftState.value = null
        lockedDraftState.value = null
        inlineCategoryOrderState.value = null
    }

    // The query is cleared so every category is listed while editing. The draft starts as a copy
    // of the saved values for that mode.
    fun startCategoryEdit(mode: CategoryEditMode) {
        showEditMenu = false
        categoryQuery = ""
        categoryEditModeState.value = mode
        when (mode) {
            CategoryEditMode.REORDER -> inlineCategoryOrderState.value = orderedIds
            CategoryEditMode.HIDE -> hiddenDraftState.value = savedHiddenCategoryIds
            CategoryEditMode.LOCK -> lockedDraftState.value = savedLockedCategoryIds
        }
    }

    // Enabled only while the browser is on screen; here Back cancels the edit without saving.
    BackHandler(editMode != null && openedMovieState.value == null && playingMovie == null) { finishCategoryEdit(save = false) }

    val openedMovie = openedMovieState.value
    // The details and the player take the whole screen; the browser underneath is left out, so
    // D-pad focus cannot wander into it.
    if (playingMovie == null && openedMovie == null) Column(modifier.background(MacawAppBackground).testTag("movies_screen")) {
        MoviesTopBar(
            moviesTab = moviesTab,
            searchRequester = searchRequester,
            settingsRequester = settingsRequester,
            refreshing = refreshing,
            onLive = onLive,
            onSeries = onSeries,
            onMyList = onMyList,
            onRefreshServers = onRefreshServers,
            onShowPremium = onShowPremium,
            onSearch = onSearch,
            onServerSettings = onServerSettings,
            onChangePlaylist = onChangePlaylist,
            onMoveDown = {
                currentCategoryId?.let { id -> categoryRequesters[id]?.let(::requestFocusSafely) }
            },
        )
        // The body row holds the category sidebar on the left and the catalogue on the right.
        Row(Modifier.weight(1f).fillMaxWidth().padding(start = 24.dp, end = 24.dp, bottom = 20.dp)) {
            // The sidebar has a fixed width of 250 dp, and the catalogue column takes the rest of
            // the row.
            Column(
                Modifier.width(250.dp).fillMaxHeight().clip(RoundedCornerShape(12.dp)).background(MacawSidebar).padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    MovieCategorySearchField(
                        categoryQuery,
                        { categoryQuery = it },
                        categorySearch,
                        Modifier.weight(1f),
                    )
                    Spacer(Modifier.width(6.dp))
                    TvButton("EDIT", { showEditMenu = true }, Modifier.testTag("movies_category_edit"))
                }
                if (editMode != null) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        MacawText(editMode.name, Modifier.weight(1f), MacawAmber, 11.sp, fontWeight = FontWeight.Bold)
                        TvButton("SAVE", { finishCategoryEdit(save = true) }, Modifier.testTag("movies_category_save"))
                        TvButton("CANCEL", { finishCategoryEdit(save = false) })
                    }
                }
                // Built on each composition from the current state holders and then called with
                // each row index in the LazyColumn.
                val content = MoviesScreenItemContent(
                    visibleCategories,
                    movieCountByCategory,
                    categoryRequesters,
                    movableCategoryIds,
                    savedLockedCategoryIds,
                    savedHiddenCategoryIds,
                    focusedCategoryId,
                    categoryEditModeState,
                    movingCategoryIdState,
                    hiddenDraftState,
                    lockedDraftState,
                    unlockedCategoryIdState,
                    pendingLockedCategoryIdState,
                    selectedCategoryIdState,
                    inlineCategoryOrderState,
                    categoryState,
                    visibleCategories,
                    scope,
                    visibleMovies,
                    selectedMovieState,
                    pageSize,
                    pageStartState,
                    gridState,
                    columns,
                    movieRequesters,
                    categorySearch,
                    moviesTab,
                )
                // The row keys come from the category IDs, so a row's identity follows its
                // category when the order changes.
                LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = categoryState, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    items(
                        count = visibleCategories.size,
                        key = MoviesScreenItemKey({ _, category -> category.id }, visibleCategories),
                        contentType = MoviesScreenItemContentType(visibleCategories),
                    ) { index -> content(this, index) }
                    // The empty-result row appears only for a non-blank query, so an empty column
                    // with no query shows nothing.
                    if (visibleCategories.isEmpty() && categoryQuery.isNotBlank()) {
                        item(content = MoviesListItems.noMatchingCategoriesItem)
                    }
                }
            }
            Spacer(Modifier.width(16.dp))
            Column(Modifier.weight(1f).fillMaxHeight()) {
                Row(Modifier.fillMaxWidth().height(44.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Falls back to all provider categories, for example when the search hides the
                    // selected one, and then to "Movies".
                    val title = visibleCategories.firstOrNull { it.id == currentCategoryId }?.name
                        ?: categoriesById[currentCategoryId]?.name ?: "Movies"
                    MacawText(title, Modifier.weight(1f), MacawPaper, 18.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (currentCategoryId == RECENTLY_WATCHED_MOVIES_ID) {
                        TvButton(
                            "CLEAR",
                            {
                                // Clearing empties the history snapshot, so recentlyWatched
                                // becomes empty. Recently watched then drops out of the column,
                                // and the selection effect moves to the first category that is not
                                // locked.
                                moviePlayback.clear(profileId)
                                playbackSnapshot.value = moviePlayback.load(profileId)
                            },
                            Modifier.focusRequester(recentlyWatchedDelete).testTag("movies_recent_clear"),
                        )
                        Spacer(Modifier.width(10.dp))
                    }
                    // Each choice updates the state, which sends the grid back to its first page
                    // through the effect above, and is saved for the profile.
                    CatalogBrowseControls(
                        view = viewModeState.value,
                        sort = sortState.value,
                        onView = {
                            viewModeState.value = it
                            browsePreferences.saveView(it)
                        },
                        onSort = {
                            sortState.value = it
                            browsePreferences.saveSort(it)
                        },
                        viewRequester = viewControl,
                        sortRequester = sortControl,
                        onUp = { requestFocusSafely(moviesTab) },
                        onDown = {
                            scope.launch {
                                RequestFirstMovieAgain(visibleMovies, pageSize, gridState, columns, pageStartState, movieRequesters)(this)
                            }
                        },
                        onLeft = {
                            if (currentCategoryId == RECENTLY_WATCHED_MOVIES_ID) {
                                // From the controls, Left reaches CLEAR when Recently watched is
                                // shown, and otherwise the selected category's row.
                                requestFocusSafely(recentlyWatchedDelete)
                            } else {
                                currentCategoryId?.let { id -> categoryRequesters[id]?.let(::requestFocusSafely) }
                            }
                        },
                        tag = "movies",
                        recentlySynced = newlyAddedMovieIds.isNotEmpty(),
                    )
                }
                Spacer(Modifier.height(10.dp))
                BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                    val catalogHeight = maxHeight
                    // Example: 900 dp wide with 4 columns gives 219 dp cells and a standard poster
                    // height of (219 − 12) / 0.69 = 300 dp. In COMPACT, a height of 700 dp gives
                    // (668 / 2) − 34 = 300 dp. The 1 dp floor keeps the height positive in a very
                    // short area.
                    val cellWidth = (maxWidth - 24.dp) / columns
                    val compactPosterHeight = if (viewModeState.value == CatalogView.COMPACT) {
                        ((catalogHeight - 32.dp) / 2f - 34.dp).coerceAtLeast(1.dp)
                    } else {
                        (cellWidth - 12.dp) / 0.69f
                    }
                    when {
                        // The checks run in order. Loading and the error show only without a
                        // catalogue, and the lock check comes before the empty check, so a locked
                        // category reads as locked rather than empty.
                        loading && catalog == null -> MoviesMessage("Loading movies…")
                        catalog == null && loadError != null -> MoviesMessage(loadError.orEmpty(), isError = true)
                        currentCategoryId != null && !accessible -> MoviesMessage("This category is locked.")
                        visibleMovies.isEmpty() -> MoviesMessage("No movies in this category.")
                        else -> {
                            // visibleMovies is not empty in this branch, so lastIndex is at least
                            // 0. The clamp handles a page start left past the end: with 30 movies,
                            // a start of 40 becomes 29.
                            val pageStart = if (pageSize > 0) pageStartState.value.coerceIn(0, visibleMovies.lastIndex) else 0
                            val items = if (pageSize > 0) {
                                // Example: a page size of 20, a start of 20 and 35 movies give
                                // movies 20 to 34, which is 15 cards.
                                visibleMovies.subList(pageStart, minOf(pageStart + pageSize, visibleMovies.size))
                            } else {
                                visibleMovies
                            }
                            // The cell builder is called below with an index into this page's
                            // items.
                            val cell = MoviesScreenGridItem(
                                items,
                                pageSize,
                                movieRequesters,
                                catalogHeight,
                                compactPosterHeight,
                                savedLockedCategoryIds,
                                newlyAddedMovieIds,
                                selectedMovieState,
                                openedMovieState,
                                columns,
                                visibleCategories,
                                selectedCategoryIdState,
                                scope,
                                categoryRequesters,
                                categoryState,
                                visibleMovies,
                                pageStartState,
                                gridState,
                                viewModeState,
                                librarySnapshotState,
                                recentlyWatchedDelete,
                                viewControl,
                            )
                            Row(Modifier.fillMaxSize()) {
                                LazyVerticalGrid(
                                    columns = GridCells.Fixed(columns),
                                    modifier = Modifier.weight(1f).fillMaxHeight().testTag("movies_grid"),
                                    state = gridState,
                                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                                    verticalArrangement = Arrangement.spacedBy(12.dp),
                                ) {
                                    // Keying by movie ID lets focus and item state follow a movie
                                    // across a re-sort. The lazy grid rejects duplicate keys, so
                                    // IDs must be unique within a page.
                                    items(
                                        count = items.size,
                                        key = MoviesScreenGridItemKey({ _, movie -> movie.id }, items),
                                        span = MoviesScreenGridItemSpan({ _, _, _ -> GridItemSpan(1) }, items),
                                        contentType = MoviesScreenGridItemContentType(items),
                                    ) { index -> cell(this, index) }
                                }
                                Spacer(Modifier.width(8.dp))
                                // The indicator gets the whole list's count and the page start as
                                // the first visible position.
                                CatalogPositionIndicator(
                                    itemCount = visibleMovies.size,
                                    columns = columns,
                                    firstVisible = pageStart,
                                    pageSize = pageSize,
                                    gridState = gridState,
                                    tag = "movies",
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // The details show only while nothing plays. Once the player closes, openedMovie is still set,
    // so the details return.
    if (playingMovie == null && openedMovie != null) {
        // The record may be null when the movie has never been played. The favourite check uses
        // the movie ID as a string.
        MovieDetails(
            movie = openedMovie,
            client = client,
            session = session,
            record = playbackSnapshot.value.records[openedMovie.id],
            isFavorite = librarySnapshotState.value.favoriteIds.contains(openedMovie.id.toString()),
            onPlay = { resumeMs ->
                playbackResumeMs = resumeMs
                playbackError = null
                playingMovie = openedMovie
            },
            onToggleFavorite = {
                librarySnapshotState.value = library.setFavorite(
                    profileId,
                    LibraryItemType.MOVIE,
                    openedMovie.id.toString(),
                    !librarySnapshotState.value.favoriteIds.contains(openedMovie.id.toString()),
                )
            },
            onBack = ::closeDetails,
        )
    }
    // The stream URL is built on each composition from the credentials and the movie. On Back, the
    // position is saved and the snapshot replaced before the controller is stopped and
    // playingMovie cleared.
    playingMovie?.let { movie ->
        VodPlayer(
            playerController = playerController,
            contentId = movie.id,
            url = client.movieStreamUrl(credentials, movie),
            title = movie.name,
            resumePositionMs = playbackResumeMs,
            error = playbackError,
            onBack = { positionMs, durationMs ->
                playbackSnapshot.value = moviePlayback.save(profileId, movie.id, positionMs, durationMs)
                playerController.stopAndClear()
                playbackError = null
                playingMovie = null
            },
            modifier = Modifier.fillMaxSize(),
        )
    }
    // On verification the category is unlocked and selected. Dismissing only clears the pending
    // id, so the selection stays where it was.
    pendingLockedCategoryIdState.value?.let { categoryId ->
        CategoryPinDialog(
            title = "UNLOCK CATEGORY",
            expectedPin = { categoryOrder.parentalPin(profileId) },
            onVerified = {
                unlockedCategoryIdState.value = categoryId
                selectedCategoryIdState.value = categoryId
                pendingLockedCategoryIdState.value = null
            },
            onDismiss = { pendingLockedCategoryIdState.value = null },
        )
    }
    // Reached from the edit menu's LOCK. Lock editing starts only after the PIN is verified.
    if (pinForLockEditing) {
        CategoryPinDialog(
            title = "PARENTAL LOCKS",
            expectedPin = { categoryOrder.parentalPin(profileId) },
            onVerified = {
                pinForLockEditing = false
                startCategoryEdit(CategoryEditMode.LOCK)
            },
            onDismiss = { pinForLockEditing = false },
        )
    }
    if (showEditMenu) {
        // Shown as a Compose Dialog window. Choosing REORDER or HIDE closes the menu through
        // startCategoryEdit.
        Dialog(onDismissRequest = { showEditMenu = false }) {
            Column(
                Modifier.width(320.dp).clip(RoundedCornerShape(16.dp)).background(MacawPanel)
                    .border(1.dp, MacawBorder, RoundedCornerShape(16.dp)).padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                MacawText("MOVIE CATEGORIES", color = MacawPaper, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                TvButton("REORDER", { startCategoryEdit(CategoryEditMode.REORDER) }, Modifier.fillMaxWidth())
                TvButton("HIDE", { startCategoryEdit(CategoryEditMode.HIDE) }, Modifier.fillMaxWidth())
                // Changing the locks needs the parental PIN, like opening a locked category.
                TvButton(
                    "LOCK",
                    {
                        showEditMenu = false
                        pinForLockEditing = true
                    },
                    Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

/**
 * Focuses the movie at [index] of [visibleMovies], turning the page first when paging is on. It
 * waits for the scroll and focus request to finish.
 */
internal suspend fun requestMovie(
    visibleMovies: List<XtreamMovie>,
    pageSize: Int,
    gridState: LazyGridState,
    columns: Int,
    pageStart: MutableState<Int>,
    movieRequesters: Map<Int, FocusRequester>,
    index: Int,
) {
    // coroutineScope returns only after every coroutine that focusMovieAt launches in it has
    // finished.
    coroutineScope {
        focusMovieAt(index, this, visibleMovies, pageSize, gridState, pageStart, movieRequesters)
    }
}

/** Moves focus to the movie before [index]: the grid's Left inside a row. */
internal suspend fun focusPreviousMovie(
    index: Int,
    visibleMovies: List<XtreamMovie>,
    pageSize: Int,
    gridState: LazyGridState,
    columns: Int,
    pageStart: MutableState<Int>,
    movieRequesters: Map<Int, FocusRequester>,
) {
    // Waits in the same way for the coroutines launched by RequestPreviousMovieFocus.
    coroutineScope {
        RequestPreviousMovieFocus(index, visibleMovies, pageSize, gridState, columns, pageStart, movieRequesters)(this)
    }
}

/** Scrolls the category column to [categoryIndex] and focuses that category once it is composed. */
internal suspend fun scrollToCategory(
    categoryIndex: Int,
    visibleCategories: List<XtreamCategory>,
    categoryRequesters: Map<String, FocusRequester>,
    categoryState: LazyListState,
) {
    // An index outside the list returns without scrolling. Otherwise one frame is awaited after
    // the scroll, so the row is composed and its requester attached before focus is requested.
    val category = visibleCategories.getOrNull(categoryIndex) ?: return
    categoryState.scrollToItem(categoryIndex)
    withFrameNanos { }
    categoryRequesters[category.id]?.let(::requestFocusSafely)
}

/** A focus requester for the movie card [key], listed in [registry] while the card is composed. */
@Composable
internal fun registeredMovieFocusRequester(
    registry: MutableMap<Int, FocusRequester>,
    key: Int,
): FocusRequester {
    // The requester is remembered per key. It is registered again when the registry, the key or
    // the requester changes, and the returned disposer runs on those changes and when the card
    // leaves composition.
    val requester = remember(key) { FocusRequester() }
    DisposableEffect(registry, key, requester) {
        registry[key] = requester
        RegisteredMovieDisposer(registry, key, requester)
    }
    return requester
}

@Composable
private fun MoviesTopBar(
    moviesTab: FocusRequester,
    searchRequester: FocusRequester,
    settingsRequester: FocusRequester,
    refreshing: Boolean,
    onLive: () -> Unit,
    onSeries: () -> Unit,
    onMyList: () -> Unit,
    onRefreshServers: () -> Unit,
    onShowPremium: () -> Unit,
    onSearch: () -> Unit,
    onServerSettings: () -> Unit,
    onChangePlaylist: () -> Unit,
    onMoveDown: () -> Unit,
) {
    // The premium action is shown only while no licence is active.
    val licenseActive = LocalMacawEntitlementController.current.state.licenseActive
    // onPreviewKeyEvent sees Down before the focused button does. Consuming it means the default
    // focus search never runs, so Down always goes through onMoveDown.
    val down = Modifier.onPreviewKeyEvent { event ->
        if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown) {
            onMoveDown()
            true
        } else {
            false
        }
    }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        SeriesActionButton("LIVE", onLive, down, "top_tab_live")
        // MOVIES does nothing when clicked because it is the current section. It carries moviesTab
        // so the rows and the browse controls can send focus back to it.
        SeriesActionButton("MOVIES", {}, down.focusRequester(moviesTab), "top_tab_movies", selected = true)
        SeriesActionButton("SERIES", onSeries, down, "top_tab_series")
        SeriesActionButton("MY LIST", onMyList, down, "top_tab_my_list")
        Spacer(Modifier.weight(1f))
        SeriesActionButton(if (refreshing) "REFRESHING…" else "REFRESH", onRefreshServers, down, "refresh_servers_top")
        if (!licenseActive) MacawPremiumTopAction(onShowPremium, down)
        SeriesActionButton("SEARCH", onSearch, down.focusRequester(searchRequester), "search_top")
        SeriesActionButton("SETTINGS", onServerSettings, down.focusRequester(settingsRequester), "settings_top")
        SeriesActionButton("PLAYLISTS", onChangePlaylist, down, "change_playlist_top")
    }
}

@Composable
private fun MovieCategorySearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    requester: FocusRequester,
    modifier: Modifier = Modifier,
) {
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier
            .clip(RoundedCornerShape(8.dp))
            .background(MacawPanelStrong)
            .border(2.dp, if (focused) MacawFocusRing else Color.Transparent, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 9.dp),
    ) {
        // The Box stacks this placeholder under the text field, and it shows only while the query
        // is empty.
        if (query.isEmpty()) MacawText("Search categories", color = MacawMuted, fontSize = 11.sp)
        // The focus listener sits on the text field itself, so the Box border lights up only while
        // typing is possible.
        BasicTextField(
            value = query,
            onValueChange = onQueryChange,
            singleLine = true,
            textStyle = TextStyle(color = MacawPaper, fontSize = 11.sp),
            cursorBrush = SolidColor(MacawAmber),
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(requester)
                .onFocusChanged { focused = it.isFocused }
                .testTag("movies_category_search"),
        )
    }
}

/**
 * One row of the category column. Up and Down walk the list (or move the picked category while
 * reordering), Left goes to the MOVIES tab, Right into the grid and OK acts by the edit mode.
 */
@Composable
internal fun MovieCategoryRow(
    category: XtreamCategory,
    movieCount: Int,
    isSelected: Boolean,
    focusRequester: FocusRequester,
    editMode: CategoryEditMode?,
    isMovable: Boolean,
    isMarked: Boolean,
    isLocked: Boolean,
    isHidden: Boolean,
    requestSearchFocus: Boolean,
    onFocus: () -> Unit,
    onAction: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onMoveToTab: () -> Unit,
    onMoveToMovies: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    // Example: in HIDE, a marked movable row reads "☑ Drama". REORDER marks only the picked row
    // with ↕, and rows that cannot be moved get no checkbox.
    val marker = when (editMode) {
        CategoryEditMode.REORDER -> if (isMarked) "↕ " else ""
        CategoryEditMode.HIDE, CategoryEditMode.LOCK -> if (!isMovable) "" else if (isMarked) "☑ " else "☐ "
        null -> ""
    }
    // Focus wins over selection and marking.
    val background = when {
        focused -> MacawFocusSurface
        isSelected || isMarked -> MacawSelectionSurface
        else -> Color.Transparent
    }
    Row(
        Modifier
            .fillMaxWidth()
            .focusRequester(focusRequester)
            .onFocusChanged {
                focused = it.isFocused
                // onFocus runs only when focus is gained, not when it is lost.
                if (it.isFocused) onFocus()
            }
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // All four directions are consumed here, so default focus movement never handles
                // them. Other keys, such as OK, fall through to clickable.
                when (event.key) {
                    // The first row's Up leaves for the category search.
                    Key.DirectionUp -> onMoveUp()
                    Key.DirectionDown -> onMoveDown()
                    Key.DirectionLeft -> onMoveToTab()
                    Key.DirectionRight -> onMoveToMovies()
                    else -> return@onPreviewKeyEvent false
                }
                true
            }
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onAction)
            .background(background)
            .border(2.dp, if (focused) MacawFocusRing else Color.Transparent, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 9.dp)
            .testTag("movie_category_${category.id}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Hidden rows are listed only while editing, and they are muted there.
        val color = if (focused) MacawFocusContent else if (isHidden) MacawMuted else MacawPaper
        MacawText(
            marker + category.name + if (isLocked) "  🔒" else "",
            Modifier.weight(1f),
            color,
            12.sp,
            fontWeight = if (isSelected) FontWeight.Bold else null,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        MacawText(movieCount.toString(), color = if (focused) MacawFocusContent else MacawMuted, fontSize = 10.sp)
    }
}

/**
 * A movie of the grid: a poster with its title, or a list row. Focus selects it, OK opens it; the
 * D-pad goes to the four grid actions.
 */
@Composable
internal fun MoviePosterCard(
    movie: XtreamMovie,
    isList: Boolean,
    posterHeight: Dp,
    isFavorite: Boolean,
    isNewlyAdded: Boolean,
    focusRequester: FocusRequester,
    onSelect: () -> Unit,
    onOpen: () -> Unit,
    isTopRow: Boolean,
    onLeft: () -> Unit,
    onRight: () -> Unit,
    onUp: () -> Unit,
    onDown: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    // Key handling sits before scale, and clip comes before clickable so the ripple follows the
    // rounded card.
    Box(
        Modifier
            // The focused card grows by 4%; the top row keeps room for that above it.
            .padding(top = if (isTopRow) 4.dp else 0.dp)
            .focusRequester(focusRequester)
            .onFocusChanged {
                focused = it.isFocused
                if (it.isFocused) onSelect()
            }
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (event.key) {
                    Key.DirectionLeft -> onLeft()
                    Key.DirectionRight -> onRight()
                    Key.DirectionUp -> onUp()
                    Key.DirectionDown -> onDown()
                    else -> return@onPreviewKeyEvent false
                }
                true
            }
            .scale(if (focused) 1.04f else 1f)
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onOpen)
            .background(if (focused) MacawFocusSurface else MacawPanel)
            .border(2.dp, if (focused) MacawFocusRing else Color.Transparent, RoundedCornerShape(10.dp))
            .testTag("movie_card_${movie.id}"),
    ) {
        if (isList) {
            // Example: year "2019" and rating 7.84 give "2019  •  ★ 7.8". Locale.ROOT keeps a dot
            // as the decimal mark.
            CatalogListContents(
                title = movie.name,
                metadata = listOfNotNull(movie.year, movie.rating?.let { String.format(java.util.Locale.ROOT, "★ %.1f", it) }).joinToString("  •  "),
                inMyList = isFavorite,
                isNew = isNewlyAdded,
                rowHeight = posterHeight,
            ) { artworkModifier -> Artwork(movie.posterUrl, false, artworkModifier) }
        } else {
            Column(Modifier.fillMaxWidth()) {
                // The NEW and ★ badges are drawn over the poster's top-end corner.
                Box(Modifier.fillMaxWidth().height(posterHeight)) {
                    Artwork(movie.posterUrl, false, Modifier.fillMaxSize())
                    Row(Modifier.align(Alignment.TopEnd).padding(6.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        if (isNewlyAdded) MoviesBadge("NEW")
                        if (isFavorite) MoviesBadge("★")
                    }
                }
                MacawText(
                    movie.name,
                    Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 7.dp),
                    if (focused) MacawFocusContent else MacawPaper,
                    12.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

@Composable
private fun MoviesBadge(text: String) {
    MacawText(
        text,
        Modifier.clip(RoundedCornerShape(6.dp)).background(MacawAmber).padding(horizontal = 6.dp, vertical = 2.dp),
        MacawFocusContent,
        10.sp,
        fontWeight = FontWeight.Black,
    )
}

@Composable
private fun MoviesMessage(text: String, isError: Boolean = false) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        MacawText(text, color = if (isError) MacawError else MacawMuted, fontSize = 13.sp)
    }
}

/**
 * The opened movie: its details from the provider, PLAY (or RESUME and START OVER when a position
 * is saved), the trailer and the My List toggle. [onPlay] takes the position to start from.
 */
@Composable
private fun MovieDetails(
    movie: XtreamMovie,
    client: XtreamClient,
    session: XtreamSession,
    record: MoviePlaybackRecord?,
    isFavorite: Boolean,
    onPlay: (Long) -> Unit,
    onToggleFavorite: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // The state is keyed on movie.id, so moving to another movie drops the old details and
    // messages.
    var details by remember(movie.id) { mutableStateOf<XtreamMovieDetails?>(null) }
    var detailsError by remember(movie.id) { mutableStateOf<String?>(null) }
    var trailerMessage by remember(movie.id) { mutableStateOf<String?>(null) }
    val playRequester = remember { FocusRequester() }
    // On failure only the message is kept, and the layout falls back to the movie's own poster,
    // name, year and rating.
    LaunchedEffect(movie.id) {
        when (val result = client.loadMovieDetails(session.credentials, movie.id)) {
            is XtreamMovieDetailsResult.Success -> details = result.details
            is XtreamMovieDetailsResult.Error -> detailsError = result.message
        }
    }
    // Waits one frame so the PLAY or RESUME button has its requester attached before focus is
    // requested.
    LaunchedEffect(movie.id) {
        withFrameNanos { }
        requestFocusSafely(playRequester)
    }
    BackHandler(onBack = onBack)
    val current = details
    // A record without a resume position is treated like no record, so only PLAY is offered.
    val resume = record?.takeIf { it.hasResumePosition }
    val trailer = current?.trailer ?: movie.trailer
    Row(
        Modifier.fillMaxSize().background(MacawAppBackground).padding(48.dp).testTag("movie_details"),
        horizontalArrangement = Arrangement.spacedBy(36.dp),
    ) {
        Artwork(current?.posterUrl ?: movie.posterUrl, false, Modifier.width(260.dp).aspectRatio(0.69f).clip(RoundedCornerShape(12.dp)))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            MacawText(current?.name ?: movie.name, color = MacawPaper, fontSize = 28.sp, fontWeight = FontWeight.Black)
            // The details' release date is used when it is not blank and otherwise the catalogue
            // year. Blank or missing facts are dropped, so the line may be absent.
            val facts = listOfNotNull(
                current?.releaseDate?.takeIf { it.isNotBlank() } ?: movie.year,
                (current?.rating ?: movie.rating)?.let { String.format(java.util.Locale.ROOT, "★ %.1f", it) },
                current?.duration?.takeIf { it.isNotBlank() },
                current?.genre?.takeIf { it.isNotBlank() },
            )
            if (facts.isNotEmpty()) MacawText(facts.joinToString("  •  "), color = MacawAmber, fontSize = 13.sp)
            // Loaded details win over an error, and the loading text shows only while neither has
            // arrived.
            when {
                current != null -> {
                    if (current.plot.isNotBlank()) MacawText(current.plot, color = MacawPaper, fontSize = 14.sp, lineHeight = 20.sp, maxLines = 6, overflow = TextOverflow.Ellipsis)
                    if (current.director.isNotBlank()) MacawText("Director: ${current.director}", color = MacawMuted, fontSize = 12.sp)
                    if (current.cast.isNotBlank()) MacawText("Cast: ${current.cast}", color = MacawMuted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                detailsError != null -> MacawText(detailsError.orEmpty(), color = MacawError, fontSize = 12.sp)
                else -> MacawText("Loading details…", color = MacawMuted, fontSize = 12.sp)
            }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The focus requester goes on RESUME when it is shown and on PLAY otherwise, so
                // opening the details always focuses the first button.
                if (resume != null) {
                    TvButton(
                        "RESUME FROM ${formatResumePosition(resume.positionMs)}",
                        { onPlay(resume.positionMs) },
                        Modifier.focusRequester(playRequester).testTag("movie_resume"),
                    )
                    TvButton("START OVER", { onPlay(0L) }, Modifier.testTag("movie_play"))
                } else {
                    TvButton("PLAY", { onPlay(0L) }, Modifier.focusRequester(playRequester).testTag("movie_play"))
                }
                if (trailer != null) {
                    TvButton(
                        "TRAILER",
                        {
                            // False when the trailer is no YouTube link or nothing can open it.
                            trailerMessage = if (openYoutubeTrailer(context, trailer)) null else "The trailer could not be opened."
                        },
                        Modifier.testTag("movie_trailer"),
                    )
                }
                TvButton(if (isFavorite) "★ IN MY LIST" else "ADD TO MY LIST", onToggleFavorite, Modifier.testTag("movie_favorite"))
            }
            trailerMessage?.let { MacawText(it, color = MacawMuted, fontSize = 12.sp) }
        }
    }
}

private fun formatResumePosition(ms: Long): String {
    // Example: 3 725 000 ms is 3725 s, which gives "1:02:05". 125 000 ms has no hours and gives
    // "2:05".
    val totalSeconds = ms / 1000
    val hours = totalSeconds / 3600
    val minutes = totalSeconds % 3600 / 60
    val seconds = totalSeconds % 60
    return if (hours > 0) String.format(java.util.Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds)
    else String.format(java.util.Locale.ROOT, "%d:%02d", minutes, seconds)
}
