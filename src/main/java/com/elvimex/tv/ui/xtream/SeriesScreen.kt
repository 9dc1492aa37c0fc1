/*
 * Runs the whole series section as one stateful composable. A load effect, run again on every
 * shell refresh, fills the catalog. Categories are ordered, filtered, searched and lock-checked
 * into the left column, and the chosen category's series are sorted and paged into a poster grid.
 * Opening a series goes through openSeries, which clears the previous page's state and takes
 * details from a cache or loads them in a coroutine. The page shows seasons beside the chosen
 * season's episodes. Setting playingEpisode composes VodPlayer over everything, and a player
 * listener plus a save on dispose write resume records through the episode playback repository.
 * Focus moves are suspend helpers that switch page or scroll a lazy list and wait one frame, so
 * the target row exists before focus is asked for.
 */
package com.elvimex.tv.ui.xtream

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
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
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.data.library.CategoryOrderSection
import com.elvimex.tv.data.library.EpisodePlaybackPreferencesRepository
import com.elvimex.tv.data.library.EpisodePlaybackRecord
import com.elvimex.tv.data.library.EpisodePlaybackSnapshot
import com.elvimex.tv.data.library.LibraryItemType
import com.elvimex.tv.data.library.SharedPreferencesCategoryOrderPreferencesRepository
import com.elvimex.tv.data.library.SharedPreferencesEpisodePlaybackPreferencesRepository
import com.elvimex.tv.data.library.SharedPreferencesLibraryPreferencesRepository
import com.elvimex.tv.data.library.libraryProfileId
import com.elvimex.tv.data.xtream.XtreamCategory
import com.elvimex.tv.data.xtream.XtreamClient
import com.elvimex.tv.data.xtream.XtreamEpisode
import com.elvimex.tv.data.xtream.XtreamSeason
import com.elvimex.tv.data.xtream.XtreamSeries
import com.elvimex.tv.data.xtream.XtreamSeriesCatalog
import com.elvimex.tv.data.xtream.XtreamSeriesDetails
import com.elvimex.tv.data.xtream.XtreamSeriesDetailsResult
import com.elvimex.tv.data.xtream.XtreamSeriesResult
import com.elvimex.tv.data.xtream.XtreamSession
import com.elvimex.tv.entitlement.LocalMacawEntitlementController
import com.elvimex.tv.playback.LivePlaybackFailure
import com.elvimex.tv.playback.LivePlayerController
import com.elvimex.tv.playback.PlaybackProfile
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawFocusRing
import com.elvimex.tv.ui.theme.MacawFocusSurface
import com.elvimex.tv.ui.theme.MacawFocusSurfaceContent
import com.elvimex.tv.ui.theme.MacawMarqueeText
import com.elvimex.tv.ui.theme.MacawMuted
import com.elvimex.tv.ui.theme.MacawPanel
import com.elvimex.tv.ui.theme.MacawPanelStrong
import com.elvimex.tv.ui.theme.MacawPaper
import com.elvimex.tv.ui.theme.MacawSelectionSurface
import com.elvimex.tv.ui.theme.MacawTeal
import com.elvimex.tv.ui.theme.MacawText
import com.elvimex.tv.ui.theme.MacawVideoOverlaySurface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Synthetic category listing the series with watched episodes, newest first. */
private const val SERIES_RECENT_CATEGORY_ID = "__series_recent__"

/** Seconds the next-episode prompt counts down before it plays on by itself. */
private const val NEXT_EPISODE_COUNTDOWN_SECONDS = 10

/**
 * The SERIES section: series categories beside a poster grid, a series page with its seasons and
 * the episodes of the chosen season, and the episode player with resume and the next-episode
 * prompt. Parameters follow the order PlaylistBrowserScreen passes them in.
 */
@Composable
fun SeriesScreen(
    session: XtreamSession,
    client: XtreamClient,
    onOpenLive: () -> Unit,
    onOpenMovies: () -> Unit,
    onOpenMyList: () -> Unit,
    onReturnFromContent: () -> Unit,
    onRefreshServers: () -> Unit,
    serversRefreshing: Boolean,
    onOpenSearch: () -> Unit,
    onShowPremiumDialog: () -> Unit,
    searchReturnFocusSignal: Int,
    onOpenServerManager: () -> Unit,
    serverSettingsFocusSignal: Int,
    onChangePlaylist: () -> Unit,
    initialSeriesId: Int?,
    initialCategoryId: String?,
    returnOnBack: Boolean,
    modifier: Modifier = Modifier,
    loadSeries: suspend () -> XtreamSeriesResult = { client.loadSeries(session.credentials) },
    cachedCatalog: XtreamSeriesCatalog? = null,
    refreshGeneration: Int = 0,
) {
    val context = LocalContext.current
    // One scope for focus moves and details loads. Coroutines launched in it are cancelled when
    // SeriesScreen leaves the composition, so a details load still running at that point never
    // writes its result.
    val scope = rememberCoroutineScope()
    val entitlement = LocalMacawEntitlementController.current.state
    // Keyed on the credentials, so another account or server gives a new profile id. Every
    // repository call and every profileId-keyed remember below follows that id.
    val profileId = remember(session.credentials) { libraryProfileId(session.credentials) }
    // The three repositories carry no remember keys, so each is built once for the life of this
    // composition and is shared by every profile it serves.
    val libraryRepository = remember { SharedPreferencesLibraryPreferencesRepository(context) }
    val categoryOrderRepository = remember { SharedPreferencesCategoryOrderPreferencesRepository(context) }
    val episodePlayback = remember { SharedPreferencesEpisodePlaybackPreferencesRepository(context) }
    // The browse preferences are keyed by profile. View and sort below use the same key, so they
    // are read again when the profile changes.
    val browsePreferences = remember(profileId) { CatalogBrowsePreferences(context, profileId, "series") }

    // Starts from the catalog the shell passes in, so the grid can show before the load effect
    // finishes. Only the first value is used: later changes to cachedCatalog are not picked up
    // here.
    var catalog by remember { mutableStateOf(cachedCatalog) }
    var catalogError by remember { mutableStateOf<String?>(null) }
    // Empty until a load finds series that the catalog already on screen did not list. A non-empty
    // set also raises the flag passed to the browse controls.
    var newSeriesIds by remember { mutableStateOf(emptySet<Int>()) }

    // Null means no category is chosen yet; the effect that picks the first category that is not
    // locked then fills it in.
    val selectedCategoryId = remember { mutableStateOf(initialCategoryId) }
    // Holds one id only, so unlocking another category through the PIN dialog locks the previous
    // one again for listing purposes.
    val unlockedCategoryId = remember { mutableStateOf<String?>(null) }
    // A non-null value composes the PIN dialog over the screen. Both verifying and dismissing
    // clear it again.
    val pendingLockedCategoryId = remember { mutableStateOf<String?>(null) }
    // Null when no category edit mode is active. In HIDE mode, categories saved as hidden are
    // listed again so they can be shown again.
    val categoryEditMode = remember { mutableStateOf<CategoryEditMode?>(null) }
    val movingCategoryId = remember { mutableStateOf<String?>(null) }
    val hiddenDraft = remember { mutableStateOf<Set<String>?>(null) }
    val lockedDraft = remember { mutableStateOf<Set<String>?>(null) }
    // When set, this order replaces the saved order in orderedCategories. Ids it names that the
    // catalog lacks are dropped there.
    val inlineCategoryOrder = remember { mutableStateOf<List<String>?>(null) }
    // A one-slot array rather than state: writing it causes no recomposition, and the same array
    // instance lives as long as the screen, so whoever holds it reads the latest id.
    val focusedCategoryId = remember { arrayOfNulls<String>(1) }
    var categoryQuery by remember { mutableStateOf("") }

    // selectedSeries follows the focused card in the grid. openedSeries is the series whose page
    // is shown, and only it switches the layout to the series page.
    val selectedSeries = remember { mutableStateOf<XtreamSeries?>(null) }
    val openedSeries = remember { mutableStateOf<XtreamSeries?>(null) }
    val details = remember { mutableStateOf<XtreamSeriesDetails?>(null) }
    // A snapshot map keyed by series id that is never cleared here, so reopening a series already
    // loaded shows its details at once, with no load.
    val detailsCache = remember { mutableStateMapOf<Int, XtreamSeriesDetails>() }
    val detailsError = remember { mutableStateOf<String?>(null) }
    val detailsLoading = remember { mutableStateOf(false) }
    // Null means the resume records must be read again. openSeries sets it to null, and the load
    // effect below then fills it.
    val playbackSnapshot = remember { mutableStateOf<EpisodePlaybackSnapshot?>(null) }
    val selectedSeasonNumber = remember { mutableStateOf<Int?>(null) }
    val selectedEpisode = remember { mutableStateOf<XtreamEpisode?>(null) }
    // Set when a series page opens and consumed when it closes, so focus goes back to the grid
    // card the page came from.
    val restoreSeriesFocus = remember { mutableStateOf(false) }
    val restoreEpisodeFocus = remember { mutableStateOf(false) }
    // A non-null value composes the player over everything and switches off both back handlers
    // below.
    val playingEpisode = remember { mutableStateOf<XtreamEpisode?>(null) }
    // A non-null value shows the next-episode prompt over the player. Both this and the countdown
    // flag are reset whenever an episode starts or the player closes.
    val episodeEndNext = remember { mutableStateOf<XtreamEpisode?>(null) }
    val endPromptAutoCountdown = remember { mutableStateOf(false) }
    // Read from the repository for each profile; the prompt's toggle writes it back there as well
    // as into this state.
    var autoAdvanceEnabled by remember(profileId) { mutableStateOf(episodePlayback.autoAdvanceEnabled(profileId)) }
    val librarySnapshot = remember(profileId) {
        mutableStateOf(libraryRepository.load(profileId, LibraryItemType.SERIES))
    }
    val viewMode = remember(profileId) { mutableStateOf(browsePreferences.view()) }
    var sort by remember(profileId) { mutableStateOf(browsePreferences.sort()) }
    // The index in visibleSeries of the first card on the current page. focusSeries keeps it a
    // multiple of pageSize.
    val pageStart = remember { mutableStateOf(0) }

    val categoryState = rememberLazyListState()
    val gridState = rememberLazyGridState()
    val seasonState = rememberLazyListState()
    val episodeState = rememberLazyListState()
    // Plain maps, not state: entries are added with getOrPut while rows compose, and nothing here
    // removes them, so a key keeps its requester for the life of the screen.
    val categoryRequesters = remember { mutableMapOf<String, FocusRequester>() }
    val seriesRequesters = remember { mutableMapOf<Int, FocusRequester>() }
    val seasonRequesters = remember { mutableMapOf<Int, FocusRequester>() }
    val episodeRequesters = remember { mutableMapOf<Int, FocusRequester>() }
    val seriesTab = remember { FocusRequester() }
    val searchButton = remember { FocusRequester() }
    val settingsButton = remember { FocusRequester() }
    val categorySearch = remember { FocusRequester() }
    val viewControl = remember { FocusRequester() }
    val sortControl = remember { FocusRequester() }
    val recentlyWatchedDelete = remember { FocusRequester() }
    val trailerRequester = remember { FocusRequester() }
    val favoriteRequester = remember { FocusRequester() }

    var playbackError by remember { mutableStateOf<String?>(null) }
    // Built once. Only an Error failure produces a message: any other failure kind turns the safe
    // cast into null, which clears playbackError.
    val playerController = remember {
        LivePlayerController(
            context,
            onFailure = { failure ->
                playbackError = (failure as? LivePlaybackFailure.Error)?.let { playbackFailureMessage("This episode", it.technicalCode) }
            },
            profile = PlaybackProfile.VOD,
        )
    }
    // Keyed on the credentials and the client, so openSeries always loads through the current
    // account.
    val loadDetails: suspend (Int) -> XtreamSeriesDetailsResult = remember(session.credentials, client) {
        { seriesId -> client.loadSeriesDetails(session.credentials, seriesId) }
    }

    // The catalog loads on entry and again on every refresh the shell asks for. A failed refresh
    // keeps the catalog on screen and only reports its message.
    LaunchedEffect(refreshGeneration) {
        // When a cached catalog was passed in, the very first load already compares against it.
        // For example, cached ids {1, 2, 3} and loaded ids {2, 3, 4} mark only 4 as new.
        when (val result = seriesRequest(loadSeries)) {
            is XtreamSeriesResult.Success -> {
                // Only a refresh marks series as new: those the previous catalog did not list.
                newSeriesIds = catalog?.let { previous ->
                    result.catalog.series.map { it.id }.toSet() - previous.series.map { it.id }.toSet()
                }.orEmpty()
                // The catalog is replaced only after newSeriesIds has been computed from the old
                // one, because the difference needs both lists.
                catalog = result.catalog
                catalogError = null
            }
            is XtreamSeriesResult.Error -> {
                // The retained catalog is used only when nothing is on screen yet, so a catalog
                // already shown is never swapped for it on a failed refresh.
                if (catalog == null) catalog = result.retainedCatalog
                catalogError = result.message
            }
        }
    }
    // The resume records load whenever they were dropped, which opening a series does.
    LaunchedEffect(playbackSnapshot.value == null) {
        // The key turns true when the records are dropped, which relaunches this effect. It runs
        // again when the key turns false, but the check then makes that pass do nothing.
        if (playbackSnapshot.value == null) playbackSnapshot.value = episodePlayback.load(profileId)
    }

    val catalogCategories = catalog?.categories.orEmpty()
    val allSeries = catalog?.series.orEmpty()
    // Recomputed only when the profile or the catalog's categories change; the list is compared by
    // equality, so a reload with the same categories reuses the set.
    val savedLockedCategoryIds = remember(profileId, catalogCategories) {
        categoryOrderRepository.lockedIdsWithAdultDefaults(profileId, CategoryOrderSection.SERIES, catalogCategories)
    }
    val savedHiddenCategoryIds = remember(profileId, catalogCategories) {
        categoryOrderRepository.hiddenIds(profileId, CategoryOrderSection.SERIES)
    }
    // The saved order lists ids, and mapNotNull drops any id the catalog no longer has: the order
    // [b, x, a] with catalog categories a and b gives [b, a].
    val orderedCategories = remember(profileId, catalogCategories, inlineCategoryOrder.value) {
        val byId = catalogCategories.associateBy { it.id }
        (inlineCategoryOrder.value ?: categoryOrderRepository.order(profileId, CategoryOrderSection.SERIES, byId.keys.toList()))
            .mapNotNull(byId::get)
    }
    // The pseudo category "Recently watched" leads the list only while history exists. Its id is
    // never in orderedCategories, so it is neither movable nor hideable.
    val recentSeriesIds = playbackSnapshot.value?.getRecentlyWatchedSeriesIds().orEmpty()
    val shownCategories = listOfNotNull(
        XtreamCategory(SERIES_RECENT_CATEGORY_ID, "Recently watched").takeIf { recentSeriesIds.isNotEmpty() },
    ) + orderedCategories.filter {
        // Hidden categories are left out everywhere except in HIDE mode, where they are listed so
        // they can be un-hidden.
        it.id !in savedHiddenCategoryIds || categoryEditMode.value == CategoryEditMode.HIDE
    }
    // A new search index is built whenever the shown list or the query changes. The list is
    // compared by equality, so an equal list rebuilt each composition does not trigger a rebuild.
    val visibleCategories = remember(shownCategories, categoryQuery) {
        CategorySearchIndex(shownCategories).search(categoryQuery)
    }
    val movableCategoryIds = remember(orderedCategories) { orderedCategories.mapTo(HashSet()) { it.id } }
    val seriesById = remember(allSeries) { allSeries.associateBy { it.id } }
    // The recent pseudo category's count is added to the map, so its row shows how many series are
    // in the history: two categories with 3 and 5 series plus 4 recent entries give three entries
    // in the map.
    val seriesCountByCategory = remember(allSeries, recentSeriesIds) {
        allSeries.groupingBy { it.categoryId }.eachCount() + (SERIES_RECENT_CATEGORY_ID to recentSeriesIds.size)
    }
    // A locked category lists nothing until it is the unlocked one; the recently watched list
    // leaves out series of locked categories.
    val categoryId = selectedCategoryId.value
    // The recently watched list keeps the history's order, skips ids the catalog no longer lists,
    // and then drops series of locked categories. A normal category is filtered and then sorted by
    // the chosen sort.
    val visibleSeries = remember(allSeries, categoryId, sort, recentSeriesIds, savedLockedCategoryIds, unlockedCategoryId.value) {
        when {
            categoryId == null -> emptyList()
            categoryId == SERIES_RECENT_CATEGORY_ID -> recentSeriesIds.mapNotNull(seriesById::get)
                .withoutLockedCategories(savedLockedCategoryIds) { it.categoryId }
            !canAccessCategoryContent(categoryId, categoryId, savedLockedCategoryIds, unlockedCategoryId.value) -> emptyList()
            else -> sortSeries(allSeries.filter { it.categoryId == categoryId }, sort)
        }
    }
    // A pageSize of zero or less turns paging off and shows every visible series. Otherwise,
    // pageSize 20 with pageStart 40 shows items 40 to 59.
    val columns = viewMode.value.columns
    val pageSize = viewMode.value.itemsPerPage
    val pageItems = if (pageSize > 0) visibleSeries.drop(pageStart.value).take(pageSize) else visibleSeries

    // With no category chosen yet, the first one that is not locked is shown.
    LaunchedEffect(visibleCategories, categoryId) {
        if (categoryId == null) {
            // When every category is locked or the list is empty, the selection stays null and the
            // grid stays empty. Clearing the history also comes back through here.
            selectedCategoryId.value = visibleCategories.firstOrNull { it.id !in savedLockedCategoryIds }?.id
        }
    }
    // This also runs on the first composition. Any change of category, sort or view sends the grid
    // back to its first page.
    LaunchedEffect(categoryId, sort, viewMode.value) { pageStart.value = 0 }

    // Built again on each composition from that composition's lists and page size. The closing
    // effect below invokes the instance that is current at that time.
    val seriesFocusRestore = SeriesFocusRestoreAction(
        savedLockedCategoryIds,
        visibleSeries,
        scope,
        selectedCategoryId,
        unlockedCategoryId,
        selectedSeries,
        pageSize,
        gridState,
        columns,
        pageStart,
        seriesRequesters,
    )

    // A series asked for by search or My List opens once the catalog is there; openSeries refuses
    // it, and only selects its category, while that category is locked.
    var initialSeriesHandled by remember { mutableStateOf(initialSeriesId == null) }
    // Keyed on the catalog, but the flag makes the request run at most once, even when refreshes
    // replace the catalog later. An id not found in the loaded catalog is dropped with no retry.
    LaunchedEffect(catalog) {
        if (initialSeriesHandled || catalog == null) return@LaunchedEffect
        initialSeriesHandled = true
        val series = seriesById[initialSeriesId] ?: return@LaunchedEffect
        // The category is chosen before the series opens, so the grid behind the page already
        // shows the series' own category when the page is closed.
        if (selectedCategoryId.value == null) selectedCategoryId.value = series.categoryId
        OpenSeriesAction(
            series, selectedSeries, savedLockedCategoryIds, detailsCache, scope, selectedCategoryId,
            unlockedCategoryId, restoreSeriesFocus, openedSeries, detailsError, details, playbackSnapshot,
            selectedSeasonNumber, selectedEpisode, restoreEpisodeFocus, detailsLoading, loadDetails,
        )()
    }

    // Entering the section puts focus on the chosen category, unless a signal asks for another place.
    LaunchedEffect(catalog != null) {
        // Each listed case has its own focus target elsewhere, so only a plain entry focuses the
        // category list.
        if (catalog == null || initialSeriesId != null || searchReturnFocusSignal > 0 || serverSettingsFocusSignal > 0) {
            return@LaunchedEffect
        }
        // One frame lets the category rows compose; their requesters are created only while the
        // rows compose.
        withFrameNanos(EmptyFrameCallback)
        val index = visibleCategories.indexOfFirst { it.id == selectedCategoryId.value }
        // An id missing from the visible list gives -1, which is coerced to the first row.
        focusCategory(visibleCategories, categoryRequesters, categoryState, index.coerceAtLeast(0))
    }
    // The shell raises this counter to ask for focus on SEARCH. Only a changed, positive value
    // relaunches the effect.
    LaunchedEffect(searchReturnFocusSignal) {
        if (searchReturnFocusSignal > 0) {
            withFrameNanos(EmptyFrameCallback)
            searchButton.tryRequestFocus()
        }
    }
    // The same pattern puts focus on SETTINGS when the server manager is closed.
    LaunchedEffect(serverSettingsFocusSignal) {
        if (serverSettingsFocusSignal > 0) {
            withFrameNanos(EmptyFrameCallback)
            settingsButton.tryRequestFocus()
        }
    }

    // Series page state.
    val openSeries = openedSeries.value
    val seriesDetails = details.value
    val seasons = seriesDetails?.seasons.orEmpty()
    // The episodes map is sorted, and a sorted map takes no null key.
    val episodes = selectedSeasonNumber.value?.let { seriesDetails?.episodesBySeason?.get(it) }.orEmpty()
    // An empty snapshot stands in while the records reload, so rows simply show no progress until
    // then.
    val snapshot = playbackSnapshot.value ?: EpisodePlaybackSnapshot()
    val trailerAvailable = youtubeTrailerUrl(openSeries?.trailer) != null
    val allowFavorite = entitlement.premiumEnabled
    // The page opens on the season of the episode watched last, or on the first season.
    LaunchedEffect(seriesDetails) {
        // Example: the last watched episode is in season 3 and the series has season 3, so season
        // 3 is chosen. If it has no such season, the first season is chosen; with no seasons the
        // selection stays null.
        val loaded = seriesDetails ?: return@LaunchedEffect
        if (selectedSeasonNumber.value == null) {
            // Read now, not from this composition: opening a series drops the records, and the
            // effect above loads them again only in the frame that may already bring the details.
            val lastSeason = playbackSnapshot.value?.latestForSeries(loaded.series.id)?.seasonNumber
            selectedSeasonNumber.value = loaded.seasons.firstOrNull { it.number == lastSeason }?.number
                ?: loaded.seasons.firstOrNull()?.number
        }
        // When the player has just closed, the episode focus effect takes over instead, so the
        // season column does not steal focus from it.
        if (!restoreEpisodeFocus.value) {
            withFrameNanos(EmptyFrameCallback)
            val index = loaded.seasons.indexOfFirst { it.number == selectedSeasonNumber.value }
            focusSeason(loaded.seasons, seasonState, seasonRequesters, index.coerceAtLeast(0))
        }
    }

    // Closing the series page hands focus back to the series it was opened from.
    LaunchedEffect(openSeries == null) {
        // The flag is cleared before the restore runs, so a later recomposition with no page open
        // cannot repeat it.
        if (openSeries == null && restoreSeriesFocus.value) {
            restoreSeriesFocus.value = false
            seriesFocusRestore()
        }
    }

    // The details cache and the resume records are kept, so reopening shows at once.
    // restoreSeriesFocus stays set, which lets the closing effect move focus back to the grid.
    fun closeSeries() {
        openedSeries.value = null
        details.value = null
        detailsError.value = null
        detailsLoading.value = false
        selectedSeasonNumber.value = null
        selectedEpisode.value = null
        // A page opened from search or My List returns straight to the caller when it closes.
        if (returnOnBack) onReturnFromContent()
    }

    // Player state.
    val allEpisodes = seriesDetails?.episodes.orEmpty()
    // Positions are looked up in the full episode list across all seasons, so after [S1E1, S1E2,
    // S2E1] the next episode after S1E2 is S2E1. The last episode, or one that is not found, has
    // no next episode.
    val playingIndex = allEpisodes.indexOfFirst { it.id == playingEpisode.value?.id }
    val nextEpisode = if (playingIndex >= 0) allEpisodes.getOrNull(playingIndex + 1) else null
    // Each of these holders always holds the latest value, so the long-lived player listener and
    // the save on dispose read current values without being registered again.
    val latestNextEpisode = rememberUpdatedState(nextEpisode)
    val latestAutoAdvanceEnabled = rememberUpdatedState(autoAdvanceEnabled)
    val latestEpisode = rememberUpdatedState(playingEpisode.value)
    val latestOpenedSeries = rememberUpdatedState(openedSeries.value)

    // The player starts the episode it is given.
    fun playEpisode(episode: XtreamEpisode) {
        // Any prompt and error from the previous episode are cleared before the new one starts.
        episodeEndNext.value = null
        endPromptAutoCountdown.value = false
        playbackError = null
        // Switching the season makes the played episode a row of the episode column, so focus can
        // land on it when the player closes.
        selectedSeasonNumber.value = episode.seasonNumber
        selectedEpisode.value = episode
        playingEpisode.value = episode
    }

    fun closePlayer() {
        // Stopping the player pauses it first, which lets the listener save the position.
        playerController.stopAndClear()
        playbackError = null
        playingEpisode.value = null
        episodeEndNext.value = null
        endPromptAutoCountdown.value = false
        // Asks the episode focus effect to put focus back on the selected episode once the player
        // is gone.
        restoreEpisodeFocus.value = true
    }

    // The save on dispose reads the player, so it is registered before the listener, whose
    // removal then runs first.
    DisposableEffect(playerController) {
        saveEpisodeProgressAndRelease(episodePlayback, profileId, playerController, latestEpisode, latestOpenedSeries)
    }
    DisposableEffect(playerController) {
        // The listener gets the mutable holders themselves, so it sees the current episode and
        // series and can set the end prompt.
        val listener = SeriesScreenPlaybackListener(
            playerController,
            episodePlayback,
            profileId,
            playingEpisode,
            openedSeries,
            playbackSnapshot,
            latestNextEpisode,
            episodeEndNext,
            latestAutoAdvanceEnabled,
            endPromptAutoCountdown,
        )
        // Removed when playerController changes or the screen leaves; the controller is remembered
        // with no key, so in practice this happens only on leaving.
        playerController.player.addListener(listener)
        onDispose { playerController.player.removeListener(listener) }
    }
    // Back from the player puts focus on the episode that was playing.
    LaunchedEffect(restoreEpisodeFocus.value, playingEpisode.value, episodes) {
        // Waits until the player is gone and episodes are listed, so a season still loading keeps
        // the request pending until its episodes arrive.
        if (restoreEpisodeFocus.value && playingEpisode.value == null && episodes.isNotEmpty()) {
            restoreEpisodeFocus.value = false
            withFrameNanos(EmptyFrameCallback)
            // Example: selectedEpisode is not in the current season, so -1 is coerced to the first
            // episode row.
            val index = episodes.indexOfFirst { it.id == selectedEpisode.value?.id }
            focusEpisode(episodes, episodeState, episodeRequesters, index.coerceAtLeast(0))
        }
    }

    // Both handlers are off while an episode plays. With a page open, back closes it; without one,
    // back leaves the section only when returnOnBack is set.
    BackHandler(enabled = playingEpisode.value == null && openSeries != null) { closeSeries() }
    BackHandler(enabled = playingEpisode.value == null && openSeries == null && returnOnBack) { onReturnFromContent() }

    Box(modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            SeriesTopBar(
                seriesTab = seriesTab,
                searchButton = searchButton,
                settingsButton = settingsButton,
                serversRefreshing = serversRefreshing,
                showPremium = !entitlement.licenseActive,
                onOpenLive = onOpenLive,
                onOpenMovies = onOpenMovies,
                onOpenMyList = onOpenMyList,
                onOpenSearch = onOpenSearch,
                onRefreshServers = onRefreshServers,
                onOpenServerManager = onOpenServerManager,
                onChangePlaylist = onChangePlaylist,
                onShowPremiumDialog = onShowPremiumDialog,
            )
            // The series page replaces the browse row while a series is open. The top bar stays in
            // either case.
            if (openSeries != null) {
                SeriesPage(
                    series = openSeries,
                    loading = detailsLoading.value,
                    error = detailsError.value,
                    isFavorite = openSeries.id.toString() in librarySnapshot.value.favoriteIds,
                    trailerAvailable = trailerAvailable,
                    allowFavorite = allowFavorite,
                    trailerRequester = trailerRequester,
                    favoriteRequester = favoriteRequester,
                    onTrailer = { openYoutubeTrailer(context, openSeries.trailer) },
                    onFavorite = {
                        val id = openSeries.id.toString()
                        librarySnapshot.value = libraryRepository.setFavorite(
                            profileId,
                            LibraryItemType.SERIES,
                            id,
                            id !in librarySnapshot.value.favoriteIds,
                        )
                    },
                    onUp = { seriesTab.tryRequestFocus() },
                    onDown = { scope.launch { focusFirstSeason(seasons, seasonState, seasonRequesters) } },
                    seasons = {
                        // The rows read their requesters with getValue, so every season has one.
                        seasons.forEach { seasonRequesters.getOrPut(it.number) { FocusRequester() } }
                        val seasonContent = SeasonItemContent(
                            seasons,
                            selectedSeasonNumber.value,
                            seasonRequesters,
                            { season -> selectedSeasonNumber.value = season.number },
                            trailerAvailable,
                            trailerRequester,
                            allowFavorite,
                            favoriteRequester,
                            seriesTab,
                            scope,
                            seasons,
                            seasonState,
                            episodes,
                            episodeState,
                            episodeRequesters,
                        )
                        LazyColumn(
                            Modifier.width(220.dp).fillMaxHeight(),
                            state = seasonState,
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // The key lambda maps each season to its number, and lazy list keys
                            // must be unique, so season numbers are expected to differ within one
                            // series.
                            items(
                                seasons.size,
                                SeasonItemKey({ _, season -> season.number }, seasons),
                                SeasonItemContentType(seasons),
                            ) { index -> with(seasonContent) { invoke(index) } }
                        }
                    },
                    episodes = {
                        episodes.forEach { episodeRequesters.getOrPut(it.id) { FocusRequester() } }
                        val episodeContent = SeriesDetailsItemsIndexedContent(
                            episodes,
                            snapshot,
                            openSeries,
                            episodeRequesters,
                            { episode -> selectedEpisode.value = episode },
                            ::playEpisode,
                            seriesTab,
                            scope,
                            episodes,
                            episodeState,
                            seasonRequesters,
                            selectedSeasonNumber.value,
                        )
                        LazyColumn(
                            Modifier.fillMaxSize(),
                            state = episodeState,
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // The key lambda receives its item untyped, which is why it is cast
                            // back to XtreamEpisode to read the episode id.
                            items(
                                episodes.size,
                                SeriesItemKey({ _, episode -> (episode as XtreamEpisode).id }, episodes),
                                SeriesDetailsItemsIndexedKey(episodes),
                            ) { index -> episodeContent.invoke(this, index) }
                        }
                    },
                )
            } else {
                // A 260dp category column, an 18dp gap, then the grid panel, which takes the
                // remaining width.
                Row(Modifier.fillMaxSize().padding(start = 24.dp, end = 24.dp, bottom = 16.dp)) {
                    Column(Modifier.width(260.dp).fillMaxHeight()) {
                        // Each keystroke updates the query, and visibleCategories is searched
                        // again from it in the next composition.
                        SeriesCategorySearchField(categoryQuery, { categoryQuery = it }, categorySearch, seriesTab)
                        Spacer(Modifier.height(8.dp))
                        // Built again on each composition from the current state, and called from
                        // each lazy row below with the row's index.
                        val categoryItem = SeriesCategoryItem(
                            visibleCategories,
                            categoryRequesters,
                            seriesCountByCategory,
                            movableCategoryIds,
                            savedLockedCategoryIds,
                            savedHiddenCategoryIds,
                            focusedCategoryId,
                            categoryEditMode,
                            movingCategoryId,
                            hiddenDraft,
                            lockedDraft,
                            unlockedCategoryId,
                            pendingLockedCategoryId,
                            selectedCategoryId,
                            inlineCategoryOrder,
                            categoryState,
                            visibleCategories,
                            scope,
                            visibleSeries,
                            selectedSeries,
                            pageSize,
                            pageStart,
                            gridState,
                            columns,
                            seriesRequesters,
                            categorySearch,
                            seriesTab,
                        )
                        LazyColumn(
                            Modifier.fillMaxSize(),
                            state = categoryState,
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            if (visibleCategories.isEmpty()) {
                                // With no match this message is the only row, because items with a
                                // size of zero adds no rows.
                                item(content = SeriesListItems.noMatchingCategoriesItem)
                            }
                            items(
                                visibleCategories.size,
                                SeriesCategoryKey({ _, category -> category.id }, visibleCategories),
                                SeriesCategoryType(visibleCategories),
                            ) { index ->
                                // Every row gets its requester before the row reads it.
                                categoryRequesters.getOrPut(visibleCategories[index].id) { FocusRequester() }
                                // getOrPut runs first, so the row finds its requester in the map.
                                categoryItem(this, index)
                            }
                        }
                    }
                    Spacer(Modifier.width(18.dp))
                    BoxWithConstraints(Modifier.fillMaxSize()) {
                        // The panel's height in dp as a plain Float, used to size list rows and
                        // the grid cards.
                        val catalogHeight = maxHeight.value
                        Column(Modifier.fillMaxSize()) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                CatalogBrowseControls(
                                    viewMode.value,
                                    sort,
                                    { view ->
                                        viewMode.value = view
                                        // The view and the sort are saved per profile as they
                                        // change; either change also sends the grid back to its
                                        // first page.
                                        browsePreferences.saveView(view)
                                    },
                                    { chosen ->
                                        sort = chosen
                                        browsePreferences.saveSort(chosen)
                                    },
                                    viewControl,
                                    sortControl,
                                    { seriesTab.tryRequestFocus() },
                                    {
                                        scope.launch {
                                            // Right from the controls goes to the first card of
                                            // the grid, after a page switch or a scroll when
                                            // needed.
                                            focusSeriesAtStartOfGrid(visibleSeries, pageSize, gridState, columns, pageStart, seriesRequesters)
                                        }
                                    },
                                    {
                                        scope.launch {
                                            // Left goes back to the chosen category, or to the
                                            // first row when it is no longer listed.
                                            val index = visibleCategories.indexOfFirst { it.id == selectedCategoryId.value }
                                            focusCategory(visibleCategories, categoryRequesters, categoryState, index.coerceAtLeast(0))
                                        }
                                    },
                                    "series",
                                    newSeriesIds.isNotEmpty(),
                                )
                                // CLEAR HISTORY shows only while the recent pseudo category is
                                // chosen.
                                if (categoryId == SERIES_RECENT_CATEGORY_ID) {
                                    Spacer(Modifier.width(12.dp))
                                    SeriesActionButton(
                                        "CLEAR HISTORY",
                                        onClick = {
                                            episodePlayback.clearHistory(profileId)
                                            playbackSnapshot.value = episodePlayback.load(profileId)
                                            selectedCategoryId.value = null
                                        },
                                        modifier = Modifier
                                            .focusRequester(recentlyWatchedDelete)
                                            .seriesKeys(onDown = {
                                                scope.launch {
                                                    // Down from CLEAR HISTORY goes to the first card of
                                                    // the current page.
                                                    focusSeriesAtStartOfPage(visibleSeries, pageSize, gridState, columns, pageStart, seriesRequesters)
                                                }
                                            }),
                                        testTag = "series_recent_delete",
                                    )
                                }
                                // A refresh error shows as one muted line beside the controls,
                                // while the catalog stays on screen.
                                catalogError?.let {
                                    Spacer(Modifier.width(12.dp))
                                    MacawText(it, color = MacawMuted, fontSize = 11.sp, maxLines = 1)
                                }
                            }
                            Spacer(Modifier.height(10.dp))
                            Row(Modifier.fillMaxSize()) {
                                // The height passed in is half the panel height less 40dp, never
                                // below 1dp: a 600dp panel gives 280dp, and a 30dp panel gives
                                // 1dp.
                                val gridItem = SeriesScreenGridItem(
                                    pageItems,
                                    pageSize,
                                    seriesRequesters,
                                    newSeriesIds,
                                    catalogHeight,
                                    ((catalogHeight - 40f) / 2f).coerceAtLeast(1f).dp,
                                    selectedSeries,
                                    selectedCategoryId,
                                    savedLockedCategoryIds,
                                    unlockedCategoryId,
                                    openedSeries,
                                    detailsCache,
                                    details,
                                    playbackSnapshot,
                                    restoreEpisodeFocus,
                                    scope,
                                    loadDetails,
                                    columns,
                                    visibleCategories,
                                    categoryRequesters,
                                    categoryState,
                                    visibleSeries,
                                    pageStart,
                                    gridState,
                                    librarySnapshot,
                                    viewMode,
                                    restoreSeriesFocus,
                                    detailsError,
                                    selectedSeasonNumber,
                                    selectedEpisode,
                                    detailsLoading,
                                    recentlyWatchedDelete,
                                    viewControl,
                                )
                                // The column count comes from the view mode. The weight leaves
                                // room for the position indicator beside the grid.
                                LazyVerticalGrid(
                                    GridCells.Fixed(columns),
                                    Modifier.weight(1f).fillMaxHeight(),
                                    state = gridState,
                                    verticalArrangement = Arrangement.spacedBy(10.dp),
                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                ) {
                                    // Only the current page's items are given to the grid, so grid
                                    // indices count from the page start, not from the start of
                                    // visibleSeries.
                                    items(
                                        pageItems.size,
                                        SeriesIndexedItemKey({ _, series -> series.id }, pageItems),
                                        SeriesIndexedItemSpan({ _, _, _ -> GridItemSpan(1) }, pageItems),
                                        SeriesIndexedItemContentType(pageItems),
                                    ) { index -> gridItem(this, index) }
                                }
                                // It gets the full list size and the page start, so it can show a
                                // position across every page rather than within one page.
                                CatalogPositionIndicator(
                                    visibleSeries.size,
                                    columns,
                                    pageStart.value,
                                    pageSize,
                                    gridState,
                                    "series",
                                )
                            }
                        }
                    }
                }
            }
        }
        // A locked category chosen in the list opens only with the parental PIN.
        pendingLockedCategoryId.value?.let { lockedId ->
            CategoryPinDialog(
                title = "UNLOCK CATEGORY",
                expectedPin = { categoryOrderRepository.parentalPin(profileId) },
                onVerified = {
                    unlockedCategoryId.value = lockedId
                    selectedCategoryId.value = lockedId
                    pendingLockedCategoryId.value = null
                },
                onDismiss = { pendingLockedCategoryId.value = null },
            )
        }
        // The player is the last child of the Box, so it draws over the browse layout and the
        // series page.
        playingEpisode.value?.let { episode ->
            VodPlayer(
                playerController = playerController,
                contentId = episode.id,
                url = client.seriesStreamUrl(session.credentials, episode),
                title = "S${episode.seasonNumber} E${episode.episodeNumber}  ${episode.title}",
                // An episode stopped midway starts again where it was left.
                resumePositionMs = openSeries?.let { snapshot.record(it.id, episode.id) }
                    ?.takeIf(EpisodePlaybackRecord::hasResumePosition)?.positionMs ?: 0L,
                error = playbackError,
                onBack = { _, _ -> closePlayer() },
                modifier = Modifier.fillMaxSize(),
            )
            // The prompt sits in the bottom-right corner over the player and closes the player
            // with the same action as back.
            episodeEndNext.value?.let { next ->
                SeriesNextEpisodePrompt(
                    next = next,
                    autoCountdown = endPromptAutoCountdown.value,
                    autoAdvanceEnabled = autoAdvanceEnabled,
                    onAutoAdvanceChange = { enabled ->
                        autoAdvanceEnabled = enabled
                        episodePlayback.setAutoAdvanceEnabled(profileId, enabled)
                    },
                    onPlayNext = { playEpisode(next) },
                    onClose = ::closePlayer,
                    modifier = Modifier.align(Alignment.BottomEnd),
                )
            }
        }
    }
}

/**
 * Opens a series: a saved-locked category that is not the unlocked one only gets selected and its
 * details stay closed. Otherwise the previous series' page state is cleared and the details come
 * from the cache or are loaded.
 */
internal fun openSeries(
    savedLockedCategoryIds: Set<String>,
    detailsCache: SnapshotStateMap<Int, XtreamSeriesDetails>,
    scope: CoroutineScope,
    selectedCategoryId: MutableState<String?>,
    unlockedCategoryId: MutableState<String?>,
    restoreSeriesFocus: MutableState<Boolean>,
    openedSeries: MutableState<XtreamSeries?>,
    detailsError: MutableState<String?>,
    details: MutableState<XtreamSeriesDetails?>,
    playbackSnapshot: MutableState<EpisodePlaybackSnapshot?>,
    selectedSeasonNumber: MutableState<Int?>,
    selectedEpisode: MutableState<XtreamEpisode?>,
    restoreEpisodeFocus: MutableState<Boolean>,
    detailsLoading: MutableState<Boolean>,
    loadDetails: suspend (Int) -> XtreamSeriesDetailsResult,
    series: XtreamSeries,
) {
    // Example: the series is in category 7, which is saved as locked while 9 is the unlocked one.
    // Only category 7 gets selected, and its grid then stays empty until the PIN is entered.
    val categoryId = series.categoryId
    if (categoryId in savedLockedCategoryIds && unlockedCategoryId.value != categoryId) {
        selectedCategoryId.value = categoryId
        return
    }
    // Set before the page opens, so closing the page hands focus back to the grid card.
    restoreSeriesFocus.value = true
    openedSeries.value = series
    selectedSeasonNumber.value = null
    selectedEpisode.value = null
    // Dropping the records makes the record-load effect read them again, so the page shows fresh
    // progress.
    playbackSnapshot.value = null
    restoreEpisodeFocus.value = false
    detailsError.value = null
    val cached = detailsCache[series.id]
    // Writing null when nothing is cached also clears the details of the series opened before.
    details.value = cached
    // A cached series ends any loading left by a series opened before it.
    detailsLoading.value = cached == null
    if (cached != null) return
    scope.launch {
        val result = loadDetails(series.id)
        // A result for a series that is no longer open is dropped.
        if (openedSeries.value != series) return@launch
        when (result) {
            is XtreamSeriesDetailsResult.Success -> {
                // Only successes are cached, so a failed series is loaded again when it is next
                // opened.
                detailsCache[series.id] = result.details
                details.value = result.details
            }
            is XtreamSeriesDetailsResult.Error -> detailsError.value = result.message
        }
        // Loading ends after either result, which switches the page from its loading line to the
        // columns or to the error.
        detailsLoading.value = false
    }
}

/**
 * Saves the playing episode's position, when both it and its series are known, and keeps the
 * returned records for the series page.
 */
internal fun saveCurrentEpisode(
    playerController: LivePlayerController,
    episodePlayback: EpisodePlaybackPreferencesRepository,
    profileId: String,
    playingEpisode: MutableState<XtreamEpisode?>,
    openedSeries: MutableState<XtreamSeries?>,
    playbackSnapshot: MutableState<EpisodePlaybackSnapshot?>,
) {
    // Nothing is saved when either the episode or the series is unknown, for example once the
    // player has been cleared.
    val episode = playingEpisode.value ?: return
    val series = openedSeries.value ?: return
    // Negative readings from the player are stored as zero. The repository returns the updated
    // records, which replace the snapshot the rows read.
    playbackSnapshot.value = episodePlayback.save(
        profileId = profileId,
        seriesId = series.id,
        episodeId = episode.id,
        seasonNumber = episode.seasonNumber,
        episodeNumber = episode.episodeNumber,
        positionMs = playerController.player.currentPosition.coerceAtLeast(0L),
        durationMs = playerController.player.duration.coerceAtLeast(0L),
    )
}

/**
 * Focuses the series at targetIndex of visibleSeries: with paging it first switches to the page
 * holding it, and a card not composed yet is scrolled to, its row at the top.
 */
internal suspend fun focusSeries(
    visibleSeries: List<XtreamSeries>,
    pageSize: Int,
    gridState: LazyGridState,
    columns: Int,
    pageStart: MutableState<Int>,
    seriesRequesters: Map<Int, FocusRequester>,
    targetIndex: Int,
) {
    val series = visibleSeries.getOrNull(targetIndex) ?: return
    // The page start is targetIndex rounded down to a multiple of pageSize: pageSize 20 and index
    // 45 give 40. The frame wait lets the new page's cards compose before the check below.
    if (pageSize > 0 && pageStart.value != (targetIndex / pageSize) * pageSize) {
        pageStart.value = (targetIndex / pageSize) * pageSize
        withFrameNanos(EmptyFrameCallback)
    }
    if (seriesRequesters[series.id] == null) {
        // With paging the grid holds only the page, so the index is made relative to it: index 45
        // on the page starting at 40 is cell 5.
        val gridIndex = if (pageSize > 0) targetIndex - pageStart.value else targetIndex
        // Scrolling goes to the first cell of the target's row, so that row lands at the top: cell
        // 5 with 4 columns scrolls to cell 4.
        gridState.scrollToItem(gridIndex / columns * columns)
        withFrameNanos(EmptyFrameCallback)
    }
    seriesRequesters[series.id]?.tryRequestFocus()
}

/** Focuses the season at index, scrolling to it when its row is not composed. */
internal suspend fun focusSeason(
    seasons: List<XtreamSeason>,
    seasonState: LazyListState,
    seasonRequesters: Map<Int, FocusRequester>,
    index: Int,
) {
    val season = seasons.getOrNull(index) ?: return
    scrollIntoComposition(seasonState, index)
    seasonRequesters[season.number]?.tryRequestFocus()
}

/** Focuses the episode at index; an index outside the list does nothing. */
internal suspend fun focusEpisode(
    episodes: List<XtreamEpisode>,
    episodeState: LazyListState,
    episodeRequesters: Map<Int, FocusRequester>,
    index: Int,
) {
    val episode = episodes.getOrNull(index) ?: return
    scrollIntoComposition(episodeState, index)
    episodeRequesters[episode.id]?.tryRequestFocus()
}

/** A row outside the composed window is scrolled to, and composed by the next frame. */
private suspend fun scrollIntoComposition(state: LazyListState, index: Int) {
    // Only laid-out rows are in visibleItemsInfo. Scrolling puts the row at the top, and the frame
    // wait lets it compose before focus is asked for.
    if (state.layoutInfo.visibleItemsInfo.none { it.index == index }) {
        state.scrollToItem(index)
        withFrameNanos(EmptyFrameCallback)
    }
}

/** Focuses the category at index of the series category list. */
internal suspend fun focusCategory(
    categories: List<XtreamCategory>,
    categoryRequesters: Map<String, FocusRequester>,
    categoryState: LazyListState,
    index: Int,
) {
    val category = categories.getOrNull(index) ?: return
    scrollIntoComposition(categoryState, index)
    categoryRequesters[category.id]?.tryRequestFocus()
}


/**
 * Arrow keys of a focusable row or card go to the handlers given; a null handler leaves the key
 * to the default focus search.
 */
private fun Modifier.seriesKeys(
    onLeft: (() -> Unit)? = null,
    onRight: (() -> Unit)? = null,
    onUp: (() -> Unit)? = null,
    onDown: (() -> Unit)? = null,
    blockRepeatedUp: Boolean = false,
): Modifier = onPreviewKeyEvent { event ->
    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
    // Each arrow key picks its own handler. A key with no handler returns false, so the key goes
    // on to the default focus search.
    val handler = when (event.key) {
        Key.DirectionLeft -> onLeft
        Key.DirectionRight -> onRight
        Key.DirectionUp -> onUp
        Key.DirectionDown -> onDown
        else -> null
    } ?: return@onPreviewKeyEvent false
    // A held Up stops at the edge instead of running on out of the list.
    if (!(blockRepeatedUp && event.key == Key.DirectionUp && event.nativeKeyEvent.repeatCount > 0)) handler()
    true
}

/** A focusable row: focus colours it like the guide's category rows. */
@Composable
private fun SeriesFocusRow(
    modifier: Modifier,
    selected: Boolean,
    onClick: () -> Unit,
    content: @Composable (focused: Boolean) -> Unit,
) {
    // The focus surface wins over the selected surface, so a selected row that has focus looks
    // like any focused row.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(8.dp)
    // onFocusChanged comes before clickable, so it sees the focus of the focusable node that
    // clickable adds.
    Box(
        modifier
            .onFocusChanged { focused = it.isFocused }
            .clip(shape)
            .clickable(onClick = onClick)
            .background(
                when {
                    focused -> MacawFocusSurface
                    selected -> MacawPanelStrong
                    else -> Color.Transparent
                },
            )
            .border(2.dp, if (focused) MacawFocusRing else Color.Transparent, shape)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        content(focused)
    }
}

/**
 * One category of the series list. Left goes to the SERIES tab and Right into the grid; Up and
 * Down move between categories, or move the category while reordering.
 */
@Composable
internal fun SeriesCategoryRow(
    category: XtreamCategory,
    selected: Boolean,
    focusRequester: FocusRequester,
    seriesCount: Int,
    editMode: CategoryEditMode?,
    movable: Boolean,
    marked: Boolean,
    locked: Boolean,
    hidden: Boolean,
    firstRow: Boolean,
    onFocused: () -> Unit,
    onClick: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onMoveToTab: () -> Unit,
    onMoveToSeries: () -> Unit,
) {
    // A row marked in an edit draft uses the selected surface, the same as the chosen category.
    SeriesFocusRow(
        Modifier
            .fillMaxWidth()
            .focusRequester(focusRequester)
            .onFocusChanged { if (it.isFocused) onFocused() }
            .seriesKeys(onMoveToTab, onMoveToSeries, onMoveUp, onMoveDown, blockRepeatedUp = firstRow)
            .testTag("series_category_${category.id}"),
        selected = selected || marked,
        onClick = onClick,
    ) { focused ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            MacawMarqueeText(
                category.name,
                focused,
                modifier = Modifier.weight(1f),
                color = if (focused) MacawFocusSurfaceContent else MacawPaper,
                fontSize = 13.sp,
                fontWeight = if (selected || focused) FontWeight.Bold else FontWeight.Medium,
            )
            Spacer(Modifier.width(8.dp))
            // Example: a locked, hidden category with 12 series in REORDER mode shows "🔒 HIDDEN ↕
            // 12". With no marks only the count shows.
            val marks = listOfNotNull(
                "🔒".takeIf { locked },
                "HIDDEN".takeIf { hidden },
                "↕".takeIf { editMode == CategoryEditMode.REORDER && movable },
            )
            MacawText(
                (marks + seriesCount.toString()).joinToString(" "),
                color = if (focused) MacawFocusSurfaceContent else MacawMuted,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}

/**
 * A series in the grid, as a poster or, in the list view, as a row. Focus selects it and OK opens
 * it; the arrow keys go to the grid's own moves.
 */
@Composable
internal fun SeriesPosterCard(
    series: XtreamSeries,
    isFavorite: Boolean,
    isNew: Boolean,
    focusRequester: FocusRequester,
    listView: Boolean,
    rowHeight: Dp,
    onSelect: () -> Unit,
    onOpen: () -> Unit,
    isFirstRow: Boolean,
    onLeft: () -> Unit,
    onRight: () -> Unit,
    onUp: () -> Unit,
    onDown: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(8.dp)
    Box(
        Modifier
            .fillMaxWidth()
            .height(rowHeight)
            .focusRequester(focusRequester)
            .onFocusChanged {
                // Focus both colours the card and reports it as the selected series, so
                // selectedSeries follows focus through the grid.
                focused = it.isFocused
                if (it.isFocused) onSelect()
            }
            .seriesKeys(onLeft, onRight, onUp, onDown, blockRepeatedUp = isFirstRow)
            .testTag("series_card_${series.id}")
            .scale(if (focused && !listView) 1.04f else 1f)
            .clip(shape)
            .clickable(onClick = onOpen)
            .background(if (focused) MacawFocusSurface else MacawPanel)
            .border(2.dp, if (focused) MacawFocusRing else Color.Transparent, shape),
    ) {
        if (listView) {
            CatalogListContents(
                series.name,
                listOf(series.releaseDate.take(4), series.genre).filter(String::isNotBlank).joinToString("  •  "),
                isFavorite,
                isNew,
                rowHeight,
            ) { artworkModifier -> SeriesArtwork(series.posterUrl, artworkModifier) }
        } else {
            SeriesArtwork(series.posterUrl, Modifier.fillMaxSize())
            Column(
                Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .background(MacawVideoOverlaySurface)
                    .padding(horizontal = 8.dp, vertical = 6.dp),
            ) {
                MacawText(
                    series.name,
                    color = if (focused) MacawAmber else MacawPaper,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Both badges share one line, as "NEW  •  ★ MY LIST", and the line is left out
                // when neither applies.
                val badges = listOfNotNull("NEW".takeIf { isNew }, "★ MY LIST".takeIf { isFavorite })
                if (badges.isNotEmpty()) {
                    MacawText(badges.joinToString("  •  "), color = MacawAmber, fontSize = 9.sp, fontWeight = FontWeight.Black)
                }
            }
        }
    }
}

/** Poster artwork through the shared artwork loader; a plain panel until it arrives. */
@Composable
private fun SeriesArtwork(url: String?, modifier: Modifier) {
    // A poster already in the cache shows in the first frame. The key resets the bitmap when the
    // card gets another URL.
    var bitmap by remember(url) { mutableStateOf(MovieArtworkLoader.cached(url, MovieArtworkLoader.Kind.POSTER)) }
    LaunchedEffect(url) {
        // Loads only after a cache miss. A null result leaves the plain panel in place.
        if (bitmap == null) bitmap = MovieArtworkLoader.load(url, MovieArtworkLoader.Kind.POSTER)
    }
    Box(modifier.background(MacawPanelStrong)) {
        bitmap?.let {
            Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}

/**
 * One season of the series page's season column. OK chooses the season. Up is onUp (the previous
 * season, or out of the column from the first), Down is onDown (the next season), Left is onLeft
 * (the top bar) and Right is onRight (the episodes).
 */
@Composable
internal fun SeriesSeasonRow(
    season: XtreamSeason,
    selected: Boolean,
    focusRequester: FocusRequester,
    onSelected: () -> Unit,
    onUp: () -> Unit,
    onDown: () -> Unit,
    onLeft: () -> Unit,
    onRight: () -> Unit,
) {
    SeriesFocusRow(
        Modifier
            .fillMaxWidth()
            .focusRequester(focusRequester)
            .seriesKeys(onLeft = onLeft, onRight = onRight, onUp = onUp, onDown = onDown)
            .testTag("series_season_${season.number}"),
        selected = selected,
        onClick = onSelected,
    ) { focused ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            MacawText(
                season.name,
                Modifier.weight(1f),
                color = if (focused) MacawFocusSurfaceContent else MacawPaper,
                fontSize = 13.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            MacawText(
                season.episodeCount.toString(),
                color = if (focused) MacawFocusSurfaceContent else MacawMuted,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * One episode of the chosen season, with its watch progress; an episode stopped midway offers to
 * resume where it was left.
 */
@Composable
internal fun SeriesEpisodeRow(
    episode: XtreamEpisode,
    record: EpisodePlaybackRecord?,
    requester: FocusRequester,
    onFocused: () -> Unit,
    onPlay: () -> Unit,
    onUp: () -> Unit,
    onDown: () -> Unit,
    onLeft: () -> Unit,
) {
    // An episode row is never shown as selected. OK plays the episode, and focus records it as the
    // selected episode.
    SeriesFocusRow(
        Modifier
            .fillMaxWidth()
            .focusRequester(requester)
            .onFocusChanged { if (it.isFocused) onFocused() }
            .seriesKeys(onLeft = onLeft, onUp = onUp, onDown = onDown)
            .testTag("series_episode_${episode.id}"),
        selected = false,
        onClick = onPlay,
    ) { focused ->
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                MacawText(
                    "E${episode.episodeNumber}  ${episode.title}",
                    Modifier.weight(1f),
                    color = if (focused) MacawFocusSurfaceContent else MacawPaper,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A resume position wins over the watched mark, and the episode's own duration
                // text shows when neither applies.
                val status = when {
                    record?.hasResumePosition == true -> "RESUME ${formatEpisodeTime(record.positionMs)}"
                    record?.completed == true -> "WATCHED"
                    else -> episode.duration
                }
                MacawText(status, color = if (focused) MacawFocusSurfaceContent else MacawAmber, fontSize = 10.sp, fontWeight = FontWeight.Black)
            }
            if (episode.plot.isNotBlank()) {
                MacawText(
                    episode.plot,
                    color = if (focused) MacawFocusSurfaceContent else MacawMuted,
                    fontSize = 11.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The amber bar fills the record's progress fraction of the width: 0.25 fills a
            // quarter of the track.
            if (record != null && record.progress > 0f) {
                Spacer(Modifier.height(5.dp))
                Box(Modifier.fillMaxWidth().height(3.dp).background(MacawPanelStrong)) {
                    Box(Modifier.fillMaxWidth(record.progress).fillMaxHeight().background(MacawAmber))
                }
            }
        }
    }
}

/** h:mm:ss, or m:ss under an hour. */
private fun formatEpisodeTime(positionMs: Long): String {
    // Example: 3,725,000 ms is 3725 s, shown as 1:02:05; 125,000 ms is 2:05.
    val seconds = positionMs / 1_000
    val hours = seconds / 3_600
    val minutes = seconds / 60 % 60
    return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds % 60) else "%d:%02d".format(minutes, seconds % 60)
}

/** The series page: artwork and facts above a season column beside the chosen season's episodes. */
@Composable
private fun SeriesPage(
    series: XtreamSeries,
    loading: Boolean,
    error: String?,
    isFavorite: Boolean,
    trailerAvailable: Boolean,
    allowFavorite: Boolean,
    trailerRequester: FocusRequester,
    favoriteRequester: FocusRequester,
    onTrailer: () -> Unit,
    onFavorite: () -> Unit,
    onUp: () -> Unit,
    onDown: () -> Unit,
    seasons: @Composable () -> Unit,
    episodes: @Composable () -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(horizontal = 24.dp).testTag("series_page")) {
        Row(Modifier.fillMaxWidth().height(150.dp)) {
            SeriesArtwork(series.posterUrl, Modifier.width(100.dp).fillMaxHeight().clip(RoundedCornerShape(8.dp)))
            Spacer(Modifier.width(16.dp))
            Column(Modifier.weight(1f)) {
                MacawText(series.name, color = MacawPaper, fontSize = 20.sp, fontWeight = FontWeight.Black, maxLines = 1)
                // Blank parts are dropped. A rating of 7.84 shows as "★ 7.8", and a series with no
                // rating has no rating part.
                MacawText(
                    listOfNotNull(
                        series.releaseDate.take(4).takeIf(String::isNotBlank),
                        series.genre.takeIf(String::isNotBlank),
                        series.rating?.let { "★ %.1f".format(it) },
                    ).joinToString("  •  "),
                    color = MacawMuted,
                    fontSize = 11.sp,
                )
                Spacer(Modifier.height(6.dp))
                MacawText(series.plot, color = MacawPaper, fontSize = 12.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(8.dp))
                Row {
                    // The trailer and favorite buttons share the page's Up and Down moves, so Down
                    // from either goes to the first season.
                    if (trailerAvailable) {
                        SeriesActionButton(
                            "TRAILER",
                            onTrailer,
                            Modifier
                                .focusRequester(trailerRequester)
                                .seriesKeys(onUp = onUp, onDown = onDown),
                            "series_trailer",
                        )
                        Spacer(Modifier.width(10.dp))
                    }
                    if (allowFavorite) {
                        SeriesActionButton(
                            if (isFavorite) "★ IN MY LIST" else "☆ MY LIST",
                            onFavorite,
                            Modifier
                                .focusRequester(favoriteRequester)
                                .seriesKeys(onUp = onUp, onDown = onDown),
                            "series_favorite",
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // The loading line wins over the error, and the season and episode slots are composed only
        // when neither applies.
        when {
            loading -> MacawText("Loading seasons and episodes…", color = MacawMuted, fontSize = 13.sp)
            error != null -> MacawText(error, Modifier.testTag("series_details_error"), color = MacawMuted, fontSize = 13.sp)
            else -> Row(Modifier.fillMaxSize()) {
                seasons()
                Spacer(Modifier.width(16.dp))
                episodes()
            }
        }
    }
}

/** A focusable text button in the look of the guide's tabs. */
@Composable
internal fun SeriesActionButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    testTag: String,
    selected: Boolean = false,
) {
    // The focus surface wins over the selected surface, and a selected button that has no focus
    // shows a teal border.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(8.dp)
    Box(
        modifier
            .onFocusChanged { focused = it.isFocused }
            .testTag(testTag)
            .scale(if (focused) 1.04f else 1f)
            .clip(shape)
            .clickable(onClick = onClick)
            .background(
                when {
                    focused -> MacawFocusSurface
                    selected -> MacawSelectionSurface
                    else -> Color.Transparent
                },
            )
            .border(2.dp, if (focused) MacawFocusRing else if (selected) MacawTeal else Color.Transparent, shape)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        MacawText(
            label,
            color = if (focused) MacawFocusSurfaceContent else MacawPaper,
            fontSize = 12.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 1.2.sp,
        )
    }
}

/** Section tabs and the playlist actions along the top of the section. */
@Composable
private fun SeriesTopBar(
    seriesTab: FocusRequester,
    searchButton: FocusRequester,
    settingsButton: FocusRequester,
    serversRefreshing: Boolean,
    showPremium: Boolean,
    onOpenLive: () -> Unit,
    onOpenMovies: () -> Unit,
    onOpenMyList: () -> Unit,
    onOpenSearch: () -> Unit,
    onRefreshServers: () -> Unit,
    onOpenServerManager: () -> Unit,
    onChangePlaylist: () -> Unit,
    onShowPremiumDialog: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        SeriesActionButton("LIVE", onOpenLive, testTag = "series_tab_live")
        SeriesActionButton("MOVIES", onOpenMovies, testTag = "series_tab_movies")
        // SERIES does nothing on click, since the section is already open. Its requester is the
        // target when focus is sent up to the tabs.
        SeriesActionButton("SERIES", {}, Modifier.focusRequester(seriesTab), "series_tab_series", selected = true)
        SeriesActionButton("MY LIST", onOpenMyList, testTag = "series_tab_my_list")
        SeriesActionButton("SEARCH", onOpenSearch, Modifier.focusRequester(searchButton), "series_search")
        Spacer(Modifier.weight(1f))
        if (showPremium) MacawPremiumTopAction(onShowPremiumDialog)
        // The label changes while the shell reports a refresh in progress, but the button stays
        // clickable.
        SeriesActionButton(if (serversRefreshing) "REFRESHING…" else "REFRESH", onRefreshServers, testTag = "series_refresh")
        SeriesActionButton("SETTINGS", onOpenServerManager, Modifier.focusRequester(settingsButton), "series_settings")
        SeriesActionButton("PLAYLISTS", onChangePlaylist, testTag = "change_playlist_button")
    }
}

/** The category filter above the category list; Down enters the list, Up goes to the tabs. */
@Composable
private fun SeriesCategorySearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    categorySearch: FocusRequester,
    seriesTab: FocusRequester,
) {
    // The ring follows the inner text field's focus, because the outer Box is not focusable
    // itself.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(8.dp)
    Box(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(MacawPanel)
            .border(2.dp, if (focused) MacawFocusRing else Color.Transparent, shape)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        // The hint is drawn first, so the field's text and cursor draw over it while the query is
        // empty.
        if (query.isEmpty()) MacawText("Search categories", color = MacawMuted, fontSize = 12.sp)
        // Only Up is handled here. Down is left to the default focus search, which moves into the
        // category list below.
        BasicTextField(
            query,
            onQueryChange,
            Modifier
                .fillMaxWidth()
                .focusRequester(categorySearch)
                .onFocusChanged { focused = it.isFocused }
                .seriesKeys(onUp = { seriesTab.tryRequestFocus() })
                .testTag("series_category_search"),
            singleLine = true,
            textStyle = TextStyle(color = MacawPaper, fontSize = 12.sp),
            cursorBrush = SolidColor(MacawAmber),
        )
    }
}

/**
 * Shown over the player when an episode ends and another follows: PLAY NEXT, or on its own after a
 * countdown when auto-advance is on.
 */
@Composable
private fun SeriesNextEpisodePrompt(
    next: XtreamEpisode,
    autoCountdown: Boolean,
    autoAdvanceEnabled: Boolean,
    onAutoAdvanceChange: (Boolean) -> Unit,
    onPlayNext: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The countdown restarts at ten seconds only for a new next episode or a change of countdown
    // mode; toggling autoplay keeps the current value.
    var remaining by remember(next, autoCountdown) { mutableStateOf(NEXT_EPISODE_COUNTDOWN_SECONDS) }
    val playNext = remember { FocusRequester() }
    // One frame lets PLAY NEXT compose before it asks for focus.
    LaunchedEffect(next, autoCountdown) {
        withFrameNanos(EmptyFrameCallback)
        playNext.tryRequestFocus()
    }
    // Turning autoplay off cancels the loop. Turning it back on restarts the effect from the value
    // that is left: off at 4 seconds and on again continues from 4.
    LaunchedEffect(next, autoCountdown, autoAdvanceEnabled) {
        if (!autoCountdown || !autoAdvanceEnabled) return@LaunchedEffect
        while (remaining > 0) {
            delay(1_000)
            remaining -= 1
        }
        // Playing the next episode clears episodeEndNext, which removes this prompt.
        onPlayNext()
    }
    Column(
        modifier
            .padding(32.dp)
            .width(360.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(MacawVideoOverlaySurface)
            .padding(18.dp)
            .testTag("series_next_episode"),
    ) {
        // The header counts down only when both the countdown and autoplay are on.
        MacawText(
            if (autoCountdown && autoAdvanceEnabled) "NEXT EPISODE IN $remaining" else "NEXT EPISODE",
            color = MacawAmber,
            fontSize = 11.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 1.5.sp,
        )
        MacawText(
            "S${next.seasonNumber} E${next.episodeNumber}  ${next.title}",
            color = MacawPaper,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SeriesActionButton("PLAY NEXT", onPlayNext, Modifier.focusRequester(playNext), "series_next_episode_play")
            SeriesActionButton(
                if (autoAdvanceEnabled) "AUTOPLAY ON" else "AUTOPLAY OFF",
                { onAutoAdvanceChange(!autoAdvanceEnabled) },
                testTag = "series_autoplay",
            )
            SeriesActionButton("CLOSE", onClose, testTag = "series_next_episode_close")
        }
    }
}
