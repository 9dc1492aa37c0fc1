/*
 * Runs a search across the live channels, movies and series of one playlist, and can preview a
 * result before opening it. GlobalSearchScreen keeps all of its state in remembered MutableState
 * holders. Effects fill that state in a chain: catalog loading and current-program titles feed an
 * index, which is rebuilt on Dispatchers.Default. The query is then run against that index, and
 * the results are grouped into rails. The top-level functions take those same holders as
 * parameters. globalSearchScreenSelectResult and globalSearchScreenStopPreview read and reset the
 * shared preview fields. focusAdjacentRail moves focus between rails using the per-rail
 * LazyListStates and the resultFocus map, which is keyed by searchKey. A result's OK runs in one
 * of two ways: it either stops the old preview and starts a new one, or it records the query and
 * calls onOpen.
 */
package com.elvimex.tv.ui.xtream

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.R
import com.elvimex.tv.data.library.CategoryOrderSection
import com.elvimex.tv.data.library.LiveSearchScope
import com.elvimex.tv.data.library.SearchKeyboardPreference
import com.elvimex.tv.data.library.SharedPreferencesCategoryOrderPreferencesRepository
import com.elvimex.tv.data.library.SharedPreferencesSearchHistoryRepository
import com.elvimex.tv.data.library.libraryProfileId
import com.elvimex.tv.data.xtream.XtreamCategory
import com.elvimex.tv.data.xtream.XtreamChannel
import com.elvimex.tv.data.xtream.XtreamEpgRepository
import com.elvimex.tv.data.xtream.XtreamMovieCatalog
import com.elvimex.tv.data.xtream.XtreamMovieDetails
import com.elvimex.tv.data.xtream.XtreamMovieDetailsResult
import com.elvimex.tv.data.xtream.XtreamMoviesResult
import com.elvimex.tv.data.xtream.XtreamSeriesCatalog
import com.elvimex.tv.data.xtream.XtreamSeriesDetails
import com.elvimex.tv.data.xtream.XtreamSeriesDetailsResult
import com.elvimex.tv.data.xtream.XtreamSeriesResult
import com.elvimex.tv.data.xtream.XtreamSession
import com.elvimex.tv.playback.LivePlaybackFailure
import com.elvimex.tv.playback.LivePlayerController
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawBorder
import com.elvimex.tv.ui.theme.MacawError
import com.elvimex.tv.ui.theme.MacawFocusRing
import com.elvimex.tv.ui.theme.MacawFocusSurface
import com.elvimex.tv.ui.theme.MacawFocusSurfaceContent
import com.elvimex.tv.ui.theme.MacawInk
import com.elvimex.tv.ui.theme.MacawMuted
import com.elvimex.tv.ui.theme.MacawPanel
import com.elvimex.tv.ui.theme.MacawPanelStrong
import com.elvimex.tv.ui.theme.MacawPaper
import com.elvimex.tv.ui.theme.MacawText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Searches live channels, movies and series of one playlist. The query is typed on the on-screen
 * keyboard; results show as one rail per kind. With result preview on, the first OK previews a
 * result and the second opens it.
 */
@Composable
internal fun GlobalSearchScreen(
    session: XtreamSession,
    generation: Int,
    query: String,
    onQueryChange: (String) -> Unit,
    cachedMovies: XtreamMovieCatalog?,
    cachedSeries: XtreamSeriesCatalog?,
    loadMovies: suspend () -> XtreamMoviesResult,
    loadSeries: suspend () -> XtreamSeriesResult,
    loadMovieDetails: suspend (Int) -> XtreamMovieDetailsResult,
    loadSeriesDetails: suspend (Int) -> XtreamSeriesDetailsResult,
    liveStreamUrl: (XtreamChannel) -> String,
    epgRepository: XtreamEpgRepository?,
    onOpen: (SearchDestination, Boolean) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val focusScope = rememberCoroutineScope()
    // Keyed on the credentials, so switching account gives a new profile id for the hidden and
    // locked category lookups below.
    val profileId = remember(session.credentials) { libraryProfileId(session.credentials) }
    // Both repositories are keyed only on the context, so one instance serves the whole screen and
    // the helper functions it calls.
    val historyRepository = remember(context) { SharedPreferencesSearchHistoryRepository(context) }
    val categoryRepository = remember(context) { SharedPreferencesCategoryOrderPreferencesRepository(context) }

    // Search settings are read once when the screen opens; they are changed in the settings page.
    val resultPreviewEnabled = remember { mutableStateOf(historyRepository.resultPreviewEnabled()) }
    val openResultsDirectly = remember { mutableStateOf(historyRepository.openResultsDirectly()) }
    val saveSearchHistory = remember { mutableStateOf(historyRepository.saveSearchHistory()) }
    // Reloaded from the repository after each recorded query, so the history row reflects what the
    // repository stored.
    val searchHistory = remember { mutableStateOf(historyRepository.load()) }
    val enabledContentTypes = remember { mutableStateOf(historyRepository.enabledContentTypes()) }
    val liveSearchScope = remember { mutableStateOf(historyRepository.liveSearchScope()) }
    // REMEMBER_LAST_USED is resolved here to the stored language. The chosen preference is then
    // mapped to a layout by enum name. This means each remaining SearchKeyboardPreference name
    // must also exist in SearchKeyboardLayout, otherwise valueOf throws.
    var keyboardLayout by remember {
        val preference = historyRepository.keyboardLanguagePreference().let { preference ->
            if (preference == SearchKeyboardPreference.REMEMBER_LAST_USED) {
                historyRepository.lastUsedKeyboardLanguage()
            } else {
                preference
            }
        }
        mutableStateOf(SearchKeyboardLayout.valueOf(preference.name))
    }

    // A new generation (a refreshed playlist) starts again from the repository's cached catalogs.
    val movies = remember(generation) { mutableStateOf(cachedMovies) }
    val series = remember(generation) { mutableStateOf(cachedSeries) }
    // Loading starts true only for a kind with no cached catalog. With a cached movie catalog and
    // no cached series, the status line still reads as loading until loadGlobalSearchCatalogs
    // clears loadingSeries.
    val loadingMovies = remember(generation) { mutableStateOf(cachedMovies == null) }
    val loadingSeries = remember(generation) { mutableStateOf(cachedSeries == null) }
    val movieLoadFailed = remember(generation) { mutableStateOf(false) }
    val seriesLoadFailed = remember(generation) { mutableStateOf(false) }
    // Maps channel id to the title of the program airing now. It is not keyed on generation, so
    // titles from the previous playlist remain until the EPG effect below assigns new ones.
    val currentProgramTitles = remember { mutableStateOf<Map<Int, String>>(emptyMap()) }
    // Stays null until the first index build finishes. The results effect waits on it, and the
    // empty-results text reads "Preparing search…" meanwhile.
    var activeIndex by remember { mutableStateOf<CatalogSearchIndex?>(null) }
    var results by remember { mutableStateOf<List<CatalogSearchItem>>(emptyList()) }

    // Returning with a query keeps the results in view; a new search starts on the keyboard.
    val keyboardVisible = remember { mutableStateOf(query.isEmpty()) }
    // A counter, not a flag. Each increment changes the keyboard's resetKey, so it takes focus
    // again even when it was already visible.
    val keyboardFocusRequestToken = remember { mutableStateOf(0) }
    val queryFocus = remember { FocusRequester() }
    // Holds one FocusRequester per result card, keyed by searchKey. focusAdjacentRail looks cards
    // up here, so a card without an entry cannot receive focus from another rail.
    val resultFocus = remember { mutableMapOf<String, FocusRequester>() }
    // The page list and each kind's rail keep their own scroll state here. rowStateFor then picks
    // the rail by section key, whatever the rail's position on the page.
    val sectionListState = rememberLazyListState()
    val liveRowState = rememberLazyListState()
    val movieRowState = rememberLazyListState()
    val seriesRowState = rememberLazyListState()

    // These seven holders describe the one active preview. globalSearchScreenStopPreview resets
    // all of them together, so any new preview field must be cleared there too.
    val previewItem = remember { mutableStateOf<CatalogSearchItem?>(null) }
    val livePreviewController = remember { mutableStateOf<LivePlayerController?>(null) }
    val previewMovieDetails = remember { mutableStateOf<XtreamMovieDetails?>(null) }
    val previewSeriesDetails = remember { mutableStateOf<XtreamSeriesDetails?>(null) }
    val previewLoading = remember { mutableStateOf(false) }
    val previewError = remember { mutableStateOf<String?>(null) }
    val previewBuffering = remember { mutableStateOf(false) }

    // Receives the holder rather than its current value, because the controller is only created
    // later, on the first live preview.
    DisposableEffect(Unit) {
        LivePreviewControllerRelease(livePreviewController)
    }
    // Keyed on the controller instance. Its callback goes through the same stop routine as Back,
    // so the item, details, error and buffering flags are cleared along with the player.
    PlaybackLifecycleEffect(livePreviewController.value) {
        globalSearchScreenStopPreview(
            livePreviewController,
            previewItem,
            previewMovieDetails,
            previewSeriesDetails,
            previewLoading,
            previewError,
            previewBuffering,
        )
    }

    // Runs once per generation. loadGlobalSearchCatalogs writes the catalogs and the loading and
    // failure flags into the holders passed to it.
    LaunchedEffect(generation) {
        loadGlobalSearchCatalogs(
            movies,
            loadMovies,
            series,
            loadSeries,
            movieLoadFailed,
            loadingMovies,
            seriesLoadFailed,
            loadingSeries,
        )
    }

    // Also restarts when the live search scope changes. When the scope excludes current programs
    // it returns early and leaves the existing map as it is.
    LaunchedEffect(session.catalog, epgRepository, liveSearchScope.value) {
        if (epgRepository == null || liveSearchScope.value != LiveSearchScope.CHANNEL_NAMES_AND_CURRENT_PROGRAMS) {
            return@LaunchedEffect
        }
        val programs = epgRepository.loadCached(session.credentials, session.catalog.channels)
        // Program times are compared in epoch seconds. The start is inclusive and the end
        // exclusive: a program from 1000 to 1600 matches at 1000 but not at 1600, so back-to-back
        // programs never both match. Channels with nothing airing are dropped by mapNotNull. Where
        // programs overlap, the first in list order wins.
        val nowSeconds = System.currentTimeMillis() / 1_000
        currentProgramTitles.value = programs.mapNotNull { (channelId, channelPrograms) ->
            channelPrograms
                .firstOrNull { it.startEpochSeconds <= nowSeconds && nowSeconds < it.endEpochSeconds }
                ?.let { channelId to it.title }
        }.toMap()
    }

    // Rebuilt whenever a catalog arrives or the program titles change. Hidden and locked
    // categories stay out of the index unless the search settings let them in.
    LaunchedEffect(session, movies.value, series.value, currentProgramTitles.value, liveSearchScope.value) {
        // The build runs on the Default dispatcher to keep indexing off the main thread. The three
        // exclusion sets are recomputed on every rebuild, so a changed hidden or locked setting is
        // picked up when a catalog or title change triggers the next build.
        activeIndex = withContext(Dispatchers.Default) {
            buildGlobalSearchIndex(
                session,
                excludedSearchCategoryIds(historyRepository, categoryRepository, profileId, CategoryOrderSection.LIVE, session.catalog.categories),
                excludedSearchCategoryIds(historyRepository, categoryRepository, profileId, CategoryOrderSection.MOVIES, movies.value?.categories.orEmpty()),
                excludedSearchCategoryIds(historyRepository, categoryRepository, profileId, CategoryOrderSection.SERIES, series.value?.categories.orEmpty()),
                movies,
                series,
                currentProgramTitles,
                liveSearchScope,
            )
        }
    }

    // While the index is still null this returns without touching results, so the previous results
    // stay until a built index is available.
    LaunchedEffect(activeIndex, query, enabledContentTypes.value) {
        val index = activeIndex ?: return@LaunchedEffect
        results = withContext(Dispatchers.Default) { globalSearchQuery(index, query, enabledContentTypes) }
    }

    // The rails always follow the order live, movies, series, and empty ones are removed. A
    // position in this list therefore does not identify a kind. With no movie results, series sits
    // at index 1, which is why rails are matched by key.
    val sections = remember(results) {
        listOf(
            SearchResultSection("LIVE CHANNELS", "live", results.filterIsInstance<CatalogSearchItem.Live>()),
            SearchResultSection("MOVIES", "movies", results.filterIsInstance<CatalogSearchItem.Movie>()),
            SearchResultSection("SERIES", "series", results.filterIsInstance<CatalogSearchItem.Series>()),
        ).filter { it.items.isNotEmpty() }
    }

    LaunchedEffect(Unit) {
        // The keyboard starts hidden only when the screen opens with a query. Focus then goes to
        // the query field, one frame later so the field is composed first.
        if (!keyboardVisible.value) requestQueryFocusAfterFrame(queryFocus)
    }

    // Only the first recognition alternative is used, and it replaces the query through
    // onQueryChange. A cancelled or failed recognition leaves the query unchanged.
    val voiceLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            result.data
                ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull()
                ?.let(onQueryChange)
        }
    }

    // Back first ends a preview, then brings the keyboard back, and only then leaves search.
    BackHandler {
        // The branches run in priority order, so one Back press undoes only the innermost state.
        when {
            previewItem.value != null -> globalSearchScreenStopPreview(
                livePreviewController,
                previewItem,
                previewMovieDetails,
                previewSeriesDetails,
                previewLoading,
                previewError,
                previewBuffering,
            )
            !keyboardVisible.value -> {
                keyboardVisible.value = true
                // Bumping the token makes the keyboard move focus to its first key again, not just
                // reappear.
                keyboardFocusRequestToken.value += 1
            }
            else -> onBack()
        }
    }

    // Both items and sections receive the same filtered list, so the lazy item index and the rail
    // index used for Up and Down navigation always agree.
    val itemContent = GlobalSearchItemContent(
        items = sections,
        resultFocus = resultFocus,
        keyboardVisible = keyboardVisible,
        keyboardFocusRequestToken = keyboardFocusRequestToken,
        queryFocus = queryFocus,
        sections = sections,
        focusScope = focusScope,
        sectionListState = sectionListState,
        liveRowState = liveRowState,
        movieRowState = movieRowState,
        seriesRowState = seriesRowState,
        previewItem = previewItem,
        livePreviewController = livePreviewController,
        previewMovieDetails = previewMovieDetails,
        previewSeriesDetails = previewSeriesDetails,
        previewLoading = previewLoading,
        previewError = previewError,
        previewBuffering = previewBuffering,
        resultPreviewEnabled = resultPreviewEnabled,
        saveSearchHistory = saveSearchHistory,
        query = query,
        historyRepository = historyRepository,
        searchHistory = searchHistory,
        onOpen = onOpen,
        openResultsDirectly = openResultsDirectly,
        context = context,
        liveStreamUrl = liveStreamUrl,
        loadMovieDetails = loadMovieDetails,
        loadSeriesDetails = loadSeriesDetails,
    )

    Row(
        modifier = modifier
            .fillMaxSize()
            .background(MacawInk)
            .padding(horizontal = 24.dp, vertical = 18.dp)
            .testTag("global_search"),
    ) {
        Column(Modifier.weight(1f).fillMaxHeight()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                MacawText("SEARCH", color = MacawPaper, fontSize = 20.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.weight(1f))
                // Loading takes precedence over failure. If movies failed while series are still
                // loading, the line reads as loading until series finish.
                val status = when {
                    loadingMovies.value || loadingSeries.value -> "Loading movies and series…"
                    movieLoadFailed.value || seriesLoadFailed.value -> "Some catalogs could not be loaded."
                    else -> ""
                }
                // Red only on failure. The loading text and the empty status both use the muted
                // color.
                MacawText(status, color = if (movieLoadFailed.value || seriesLoadFailed.value) MacawError else MacawMuted, fontSize = 11.sp)
            }
            Spacer(Modifier.height(10.dp))
            // Activating the field reopens the keyboard and bumps the focus token, even if the
            // keyboard was already shown.
            SearchQueryField(
                query = query,
                focusRequester = queryFocus,
                onClick = {
                    keyboardVisible.value = true
                    keyboardFocusRequestToken.value += 1
                },
            )
            if (keyboardVisible.value) {
                Spacer(Modifier.height(8.dp))
                MacawSearchKeyboard(
                    layout = keyboardLayout,
                    query = query,
                    onLayoutChange = { layout ->
                        keyboardLayout = layout
                        // The symbols page is not a language, so it is never remembered.
                        if (layout != SearchKeyboardLayout.SYMBOLS) {
                            // Stores the layout by enum name, mirroring the valueOf lookup at
                            // start-up.
                            historyRepository.setLastUsedKeyboardLanguage(SearchKeyboardPreference.valueOf(layout.name))
                        }
                    },
                    onQueryChange = onQueryChange,
                    onVoice = {
                        runCatching {
                            // launch throws ActivityNotFoundException when no speech recognizer is
                            // installed. runCatching turns that into a no-op instead of a crash.
                            voiceLauncher.launch(
                                Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE, keyboardLayout.voiceLanguage),
                            )
                        }
                    },
                    onUp = { queryFocus.tryRequestFocus() },
                    onDown = {
                        focusAdjacentRail(
                            sectionIndex = -1,
                            direction = 1,
                            sections = sections,
                            focusScope = focusScope,
                            sectionListState = sectionListState,
                            liveRowState = liveRowState,
                            movieRowState = movieRowState,
                            seriesRowState = seriesRowState,
                            resultFocus = resultFocus,
                        )
                    },
                    focusFirstKey = true,
                    resetKey = keyboardFocusRequestToken.value,
                    compact = resultPreviewEnabled.value,
                )
            }
            Spacer(Modifier.height(12.dp))
            // A blank query shows history, including a query of only spaces. The no-results
            // message trims the query: "  cat " is shown as "cat".
            when {
                query.isBlank() -> SearchHistoryList(searchHistory.value, onQueryChange)
                sections.isEmpty() -> MacawText(
                    if (activeIndex == null) "Preparing search…" else "No results for \"${query.trim()}\"",
                    color = MacawMuted,
                    fontSize = 14.sp,
                )
                else -> LazyColumn(
                    state = sectionListState,
                    modifier = Modifier.fillMaxWidth().weight(1f),
                ) {
                    // Keys are the fixed section keys, so a rail keeps its composed state when
                    // another rail appears or disappears above it.
                    items(count = sections.size, key = { sections[it].key }) { index ->
                        itemContent(this, index)
                    }
                }
            }
        }
        val preview = previewItem.value
        // The panel also needs the preview setting on. Because that setting is read only once, a
        // preview item cannot exist without it in practice.
        if (preview != null && resultPreviewEnabled.value) {
            Spacer(Modifier.width(16.dp))
            SearchPreviewPanel(
                item = preview,
                controller = livePreviewController.value,
                movieDetails = previewMovieDetails.value,
                seriesDetails = previewSeriesDetails.value,
                loading = previewLoading.value,
                error = previewError.value,
                buffering = previewBuffering.value,
            )
        }
    }
}

/**
 * The categories a search leaves out of one section: hidden ones unless hidden categories are
 * searched, and locked ones (adult categories are locked by default) unless locked content is.
 */
private fun excludedSearchCategoryIds(
    historyRepository: SharedPreferencesSearchHistoryRepository,
    categoryRepository: SharedPreferencesCategoryOrderPreferencesRepository,
    profileId: String,
    section: CategoryOrderSection,
    categories: List<XtreamCategory>,
): Set<String> {
    // Each flag in the search settings removes only its own filter. With hidden categories shown
    // but locked content excluded, only the locked ids are returned.
    val hidden = if (historyRepository.showHiddenCategoriesInSearch()) emptySet() else categoryRepository.hiddenIds(profileId, section)
    val locked = if (historyRepository.showLockedContentInSearch()) {
        emptySet()
    } else {
        // The full category list is passed so locked ids can include adult defaults for categories
        // the user never set. This is why movie and series exclusions change when their catalogs
        // arrive.
        categoryRepository.lockedIdsWithAdultDefaults(profileId, section, categories)
    }
    // A category that is both hidden and locked appears once, since the result is a set union.
    return hidden + locked
}

/**
 * Identifies a result across kinds: a channel and a movie may share a numeric id.
 */
internal fun searchKey(item: CatalogSearchItem): String = "${item.kindLabel}:${item.id}"

/**
 * Any key other than "live" or "movies" maps to the series state, so a new section key needs its
 * own branch here.
 */
internal fun rowStateFor(
    section: SearchResultSection,
    liveRowState: LazyListState,
    movieRowState: LazyListState,
    seriesRowState: LazyListState,
): LazyListState = when (section.key) {
    "live" -> liveRowState
    "movies" -> movieRowState
    else -> seriesRowState
}

/**
 * Maps each result kind to its destination, passing the item and category ids through unchanged.
 */
private fun searchDestination(item: CatalogSearchItem): SearchDestination = when (item) {
    is CatalogSearchItem.Live -> SearchDestination.Live(item.id, item.categoryId)
    is CatalogSearchItem.Movie -> SearchDestination.Movie(item.id, item.categoryId)
    is CatalogSearchItem.Series -> SearchDestination.Series(item.id, item.categoryId)
}

/**
 * Moves focus to the rail direction steps away, onto the card that rail shows first. Past the
 * first or last rail nothing moves.
 */
internal fun focusAdjacentRail(
    sectionIndex: Int,
    direction: Int,
    sections: List<SearchResultSection>,
    focusScope: CoroutineScope,
    sectionListState: LazyListState,
    liveRowState: LazyListState,
    movieRowState: LazyListState,
    seriesRowState: LazyListState,
    resultFocus: MutableMap<String, FocusRequester>,
) {
    val targetIndex = sectionIndex + direction
    // Example: with rails [live, series], sectionIndex 1 and direction 1 give target index 2,
    // which is null, so nothing happens. From the keyboard, sectionIndex -1 and direction 1 target
    // rail 0.
    val target = sections.getOrNull(targetIndex) ?: return
    val rowState = rowStateFor(target, liveRowState, movieRowState, seriesRowState)
    focusScope.launch {
        // The rail may be scrolled out of view; its cards exist only once it is composed.
        sectionListState.scrollToItem(targetIndex)
        // Waits one frame after scrolling so the target rail and its cards are composed and their
        // requesters are attached before focus is requested.
        withFrameNanos { }
        // Focus lands on the rail's first visible card, not its first card. A rail scrolled to
        // index 5 is re-entered at item 5. first() cannot throw, because empty rails were filtered
        // out.
        val item = target.items.getOrNull(rowState.firstVisibleItemIndex) ?: target.items.first()
        // If the card never registered a requester, or focus cannot be taken, the call does
        // nothing and focus stays where it was.
        resultFocus[searchKey(item)]?.tryRequestFocus()
    }
}

/**
 * OK on a result. With preview on, a result not yet previewed is previewed; otherwise it opens,
 * and the query goes into the history.
 */
internal fun globalSearchScreenSelectResult(
    resultPreviewEnabled: MutableState<Boolean>,
    keyboardVisible: MutableState<Boolean>,
    previewItem: MutableState<CatalogSearchItem?>,
    onOpen: (SearchDestination, Boolean) -> Unit,
    query: String,
    saveSearchHistory: MutableState<Boolean>,
    historyRepository: SharedPreferencesSearchHistoryRepository,
    searchHistory: MutableState<List<String>>,
    openResultsDirectly: MutableState<Boolean>,
    context: Context,
    liveStreamUrl: (XtreamChannel) -> String,
    focusScope: CoroutineScope,
    livePreviewController: MutableState<LivePlayerController?>,
    previewMovieDetails: MutableState<XtreamMovieDetails?>,
    previewSeriesDetails: MutableState<XtreamSeriesDetails?>,
    previewLoading: MutableState<Boolean>,
    previewError: MutableState<String?>,
    previewBuffering: MutableState<Boolean>,
    loadMovieDetails: suspend (Int) -> XtreamMovieDetailsResult,
    loadSeriesDetails: suspend (Int) -> XtreamSeriesDetailsResult,
    item: CatalogSearchItem,
) {
    // Compares by searchKey, so the same result pressed again counts as already previewed.
    // Example: previewing Movie:7, OK on Movie:7 falls through and opens it, while OK on Live:7
    // starts a new preview. With preview off, every OK opens the result.
    if (resultPreviewEnabled.value && previewItem.value?.let(::searchKey) != searchKey(item)) {
        // The old preview is cleared first, so the new item never shows the previous item's
        // details, error or buffering state.
        globalSearchScreenStopPreview(
            livePreviewController,
            previewItem,
            previewMovieDetails,
            previewSeriesDetails,
            previewLoading,
            previewError,
            previewBuffering,
        )
        previewItem.value = item
        when (item) {
            is CatalogSearchItem.Live -> {
                // One controller is created on the first live preview and reused afterwards. Its
                // callbacks write into the shared buffering and error holders.
                val controller = livePreviewController.value ?: LivePlayerController(
                    context,
                    onBuffering = { buffering -> previewBuffering.value = buffering },
                    onFailure = { failure ->
                        if (failure is LivePlaybackFailure.Error) {
                            // Only Error failures produce a message. Other failure kinds leave the
                            // panel without an error line.
                            previewError.value = playbackFailureMessage("This channel", failure.technicalCode)
                        }
                    },
                ).also { livePreviewController.value = it }
                // Playback starts straight away on the reused or new controller. No separate stop
                // is needed here, because stopping happened above.
                controller.play(item.channel.id, item.channel.name, liveStreamUrl(item.channel))
            }
            is CatalogSearchItem.Movie -> {
                previewLoading.value = true
                // Runs on the screen's coroutine scope, so the request is cancelled if the screen
                // leaves composition.
                focusScope.launch {
                    val result = loadMovieDetails(item.id)
                    // A preview stopped or replaced meanwhile keeps its own state.
                    if (previewItem.value != item) return@launch
                    when (result) {
                        is XtreamMovieDetailsResult.Success -> previewMovieDetails.value = result.details
                        is XtreamMovieDetailsResult.Error -> previewError.value = result.message
                    }
                    // Reached only if the movie is still the previewed item. A stopped preview has
                    // already reset loading through the stop routine.
                    previewLoading.value = false
                }
            }
            is CatalogSearchItem.Series -> {
                previewLoading.value = true
                focusScope.launch {
                    val result = loadSeriesDetails(item.id)
                    // Same guard as for movies. The check uses equality of the item, not its
                    // searchKey.
                    if (previewItem.value != item) return@launch
                    when (result) {
                        is XtreamSeriesDetailsResult.Success -> previewSeriesDetails.value = result.details
                        is XtreamSeriesDetailsResult.Error -> previewError.value = result.message
                    }
                    previewLoading.value = false
                }
            }
        }
        return
    }
    // Hidden before navigating, so returning to search shows the results instead of the keyboard.
    keyboardVisible.value = false
    globalSearchScreenStopPreview(
        livePreviewController,
        previewItem,
        previewMovieDetails,
        previewSeriesDetails,
        previewLoading,
        previewError,
        previewBuffering,
    )
    if (saveSearchHistory.value) {
        // Recorded before reloading, so the history shown reflects whatever ordering or trimming
        // the repository applies.
        historyRepository.record(query)
        searchHistory.value = historyRepository.load()
    }
    // The open-directly setting goes to the caller, which decides how to open the destination.
    onOpen(searchDestination(item), openResultsDirectly.value)
}

/**
 * Ends the preview: the player stops (it is kept for the next live preview) and every preview
 * field is cleared.
 */
internal fun globalSearchScreenStopPreview(
    livePreviewController: MutableState<LivePlayerController?>,
    previewItem: MutableState<CatalogSearchItem?>,
    previewMovieDetails: MutableState<XtreamMovieDetails?>,
    previewSeriesDetails: MutableState<XtreamSeriesDetails?>,
    previewLoading: MutableState<Boolean>,
    previewError: MutableState<String?>,
    previewBuffering: MutableState<Boolean>,
) {
    // Without a controller there is nothing to stop, but the other fields are still cleared.
    livePreviewController.value?.stopAndClear()
    previewItem.value = null
    previewMovieDetails.value = null
    previewSeriesDetails.value = null
    previewLoading.value = false
    previewError.value = null
    previewBuffering.value = false
}

/**
 * The search field's styling follows its own focus state. Pressing it reopens the keyboard through
 * onClick.
 */
@Composable
private fun SearchQueryField(
    query: String,
    focusRequester: FocusRequester,
    onClick: () -> Unit,
) {
    // Local focus flag, updated by onFocusChanged and used only for colors.
    var focused by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(46.dp)
            .focusRequester(focusRequester)
            .onFocusChanged { focused = it.isFocused }
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .background(if (focused) MacawFocusSurface else MacawPanel)
            .border(2.dp, if (focused) MacawFocusRing else MacawBorder, RoundedCornerShape(12.dp))
            .padding(horizontal = 16.dp)
            .testTag("search_query"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decorative icon, so it has no content description.
        Image(
            painter = painterResource(R.drawable.ic_search),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(10.dp))
        MacawText(
            query.ifEmpty { "Search channels, movies and series" },
            color = when {
                // The placeholder stays muted even when focused, to tell it apart from a typed
                // query.
                query.isEmpty() -> MacawMuted
                focused -> MacawFocusSurfaceContent
                else -> MacawPaper
            },
            fontSize = 16.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun SearchHistoryList(
    history: List<String>,
    onSelect: (String) -> Unit,
) {
    // With no history yet, a usage hint is shown instead of the row.
    if (history.isEmpty()) {
        MacawText("Type to search live channels, movies and series.", color = MacawMuted, fontSize = 13.sp)
        return
    }
    MacawText("RECENT SEARCHES", color = MacawMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(8.dp))
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Entries are used as item keys, so the history list must hold distinct strings. LazyRow
        // rejects duplicate keys.
        items(count = history.size, key = { history[it] }) { index ->
            var focused by remember { mutableStateOf(false) }
            Box(
                modifier = Modifier
                    .onFocusChanged { focused = it.isFocused }
                    .clip(RoundedCornerShape(50))
                    .clickable { onSelect(history[index]) }
                    .background(if (focused) MacawFocusSurface else MacawPanel)
                    .border(1.dp, if (focused) MacawFocusRing else MacawBorder, RoundedCornerShape(50))
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            ) {
                // Selecting a chip passes its text to onSelect, which becomes the new query.
                MacawText(history[index], color = if (focused) MacawFocusSurfaceContent else MacawPaper, fontSize = 13.sp)
            }
        }
    }
}

/**
 * One rail of results. Up and Down go to the neighbouring rails; Left and Right move along the rail.
 */
@Composable
internal fun SearchResultRail(
    section: SearchResultSection,
    rowState: LazyListState,
    requesterFor: (CatalogSearchItem) -> FocusRequester,
    onUp: (Int) -> Unit,
    onDown: (Int) -> Unit,
    onFocusChanged: (CatalogSearchItem, Boolean) -> Unit,
    onOpen: (CatalogSearchItem) -> Unit,
    compact: Boolean,
) {
    // Compact mode, used when previews are on, tightens spacing to leave room for the panel.
    Column(Modifier.fillMaxWidth().padding(bottom = if (compact) 8.dp else 14.dp)) {
        // The header shows the rail's total count, for example "MOVIES (12)".
        MacawText(
            "${section.title} (${section.items.size})",
            color = MacawMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(6.dp))
        LazyRow(
            state = rowState,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Keys come from searchKey, so a channel and a movie sharing an id still get distinct
            // keys and keep their own focus and state.
            items(
                count = section.items.size,
                key = SearchResultRailItemKey({ _, item -> searchKey(item) }, section.items),
                contentType = SearchResultRailItemType(section.items),
            ) { index ->
                SearchResultRailItemContent(
                    section.items,
                    requesterFor,
                    onUp,
                    onDown,
                    onFocusChanged,
                    onOpen,
                    compact,
                )(this, index)
            }
        }
    }
}

/**
 * A result card. It reports focus changes to its rail and routes Up and Down to the rail callbacks
 * instead of the default focus search.
 */
@Composable
internal fun SearchResultCard(
    entry: CatalogSearchItem,
    requester: FocusRequester,
    onUp: () -> Unit,
    onDown: () -> Unit,
    onFocusChanged: (Boolean) -> Unit,
    onOpen: () -> Unit,
    compact: Boolean,
) {
    var focused by remember { mutableStateOf(false) }
    // Live cards are wider and use a 16:9 logo area. Movie and series cards use a narrower poster
    // shape.
    val live = entry is CatalogSearchItem.Live
    val artworkUrl = when (entry) {
        is CatalogSearchItem.Live -> entry.channel.logoUrl
        is CatalogSearchItem.Movie -> entry.movie.posterUrl
        is CatalogSearchItem.Series -> entry.series.posterUrl
    }
    Column(
        modifier = Modifier
            .width(
                when {
                    live && compact -> 150.dp
                    live -> 188.dp
                    compact -> 96.dp
                    else -> 122.dp
                },
            )
            .focusRequester(requester)
            .onFocusChanged {
                focused = it.isFocused
                onFocusChanged(it.isFocused)
            }
            // Up and Down always leave the rail through the caller; key up falls through.
            .onPreviewKeyEvent { event ->
                when {
                    // Returning true consumes the key, so the default focus search never moves
                    // focus vertically out of a card.
                    event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp -> {
                        onUp()
                        true
                    }
                    event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown -> {
                        onDown()
                        true
                    }
                    else -> false
                }
            }
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onOpen)
            .background(if (focused) MacawFocusSurface else MacawPanel)
            .border(2.dp, if (focused) MacawFocusRing else MacawBorder, RoundedCornerShape(10.dp))
            .padding(6.dp),
    ) {
        // 0.69 is the width-to-height ratio used for poster artwork here and in the preview panel.
        Artwork(
            artworkUrl,
            live,
            Modifier
                .fillMaxWidth()
                .aspectRatio(if (live) 16f / 9f else 0.69f),
        )
        Spacer(Modifier.height(5.dp))
        MacawText(
            entry.title,
            color = if (focused) MacawFocusSurfaceContent else MacawPaper,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // A live result matched through its current program shows that program title. Otherwise,
        // and for all movies and series, the category name is shown.
        MacawText(
            (entry as? CatalogSearchItem.Live)?.matchedProgramTitle ?: entry.categoryName,
            color = if (focused) MacawFocusSurfaceContent else MacawMuted,
            fontSize = 10.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Side panel for the previewed result. It only displays the state that
 * globalSearchScreenSelectResult fills in.
 */
@Composable
private fun SearchPreviewPanel(
    item: CatalogSearchItem,
    controller: LivePlayerController?,
    movieDetails: XtreamMovieDetails?,
    seriesDetails: XtreamSeriesDetails?,
    loading: Boolean,
    error: String?,
    buffering: Boolean,
) {
    Column(
        modifier = Modifier
            .width(300.dp)
            .fillMaxHeight()
            .clip(RoundedCornerShape(14.dp))
            .background(MacawPanelStrong)
            .border(1.dp, MacawBorder, RoundedCornerShape(14.dp))
            .padding(14.dp)
            .testTag("search_preview"),
    ) {
        MacawText("PREVIEW", color = MacawAmber, fontSize = 11.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(8.dp))
        when (item) {
            is CatalogSearchItem.Live -> Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(MacawInk),
                contentAlignment = Alignment.Center,
            ) {
                // The player surface appears only after a controller exists, so the first live
                // preview can briefly show just the dark box.
                controller?.let { PlayerSurface(it.player, showControls = false) }
                // The buffering text is hidden once an error is set, so the error below is not
                // contradicted.
                if (buffering && error == null) {
                    MacawText("LOADING…", color = MacawPaper, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
            is CatalogSearchItem.Movie -> Artwork(
                movieDetails?.posterUrl ?: item.movie.posterUrl,
                false,
                Modifier.width(120.dp).aspectRatio(0.69f),
            )
            is CatalogSearchItem.Series -> Artwork(
                item.series.posterUrl,
                false,
                Modifier.width(120.dp).aspectRatio(0.69f),
            )
        }
        Spacer(Modifier.height(10.dp))
        MacawText(item.title, color = MacawPaper, fontSize = 15.sp, fontWeight = FontWeight.Black, maxLines = 2)
        MacawText(
            (item as? CatalogSearchItem.Live)?.matchedProgramTitle ?: item.categoryName,
            color = MacawMuted,
            fontSize = 11.sp,
            maxLines = 1,
        )
        Spacer(Modifier.height(8.dp))
        // Blank movie fields are skipped. Fields A, blank and C become "A · C" followed by the
        // plot. Live items give an empty string, and details not yet loaded give null, which shows
        // nothing.
        val details = when (item) {
            is CatalogSearchItem.Live -> ""
            is CatalogSearchItem.Movie -> movieDetails?.let { listOf(it.releaseDate, it.genre, it.duration).filter(String::isNotBlank).joinToString(" · ") + "\n" + it.plot }
            is CatalogSearchItem.Series -> seriesDetails?.let { "${it.seasons.size} seasons · ${it.episodes.size} episodes\n${it.series.plot}" }
        }
        when {
            // Error takes precedence over loading, and loading over details.
            error != null -> MacawText(error, color = MacawError, fontSize = 11.sp)
            loading -> MacawText("Loading details…", color = MacawMuted, fontSize = 11.sp)
            details != null -> MacawText(details.trim(), color = MacawPaper, fontSize = 11.sp, maxLines = 8, overflow = TextOverflow.Ellipsis)
        }
        // Fills the remaining height so the hint sits at the bottom of the panel.
        Spacer(Modifier.weight(1f))
        MacawText("Press OK again to open", color = MacawMuted, fontSize = 10.sp)
    }
}
