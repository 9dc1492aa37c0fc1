/*
 * Hosts the signed-in playlist's browsing UI and switches between the live guide, movies, series,
 * My List and global search screens according to a single `section` state. Each section screen
 * gets callbacks that change that state, so moving between sections and returning from a detail
 * view is handled here rather than inside the screens. Shared values such as the selected item
 * (`contentSelection`), the return flags (`returnToMyList`, `returnToSearch`) and the catalog
 * refresh counter decide what the next screen opens and where its Back action leads. Server
 * management, refresh progress, refresh results and the premium prompt are drawn as dialogs on top
 * of the current section.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.elvimex.tv.data.xtream.EpgRefreshResult
import com.elvimex.tv.data.xtream.EpgRefreshStatus
import com.elvimex.tv.data.xtream.PlaylistServerActivationResult
import com.elvimex.tv.data.xtream.PlaylistServerConfiguration
import com.elvimex.tv.data.xtream.PlaylistServerRefreshResult
import com.elvimex.tv.data.xtream.PlaylistServerSlot
import com.elvimex.tv.data.xtream.ServerUrlsSaveResult
import com.elvimex.tv.data.xtream.XtreamCatalogRepository
import com.elvimex.tv.data.xtream.XtreamChannel
import com.elvimex.tv.data.xtream.XtreamClient
import com.elvimex.tv.data.xtream.XtreamConnectionTestResult
import com.elvimex.tv.data.xtream.XtreamCredentials
import com.elvimex.tv.data.xtream.XtreamEpgRepository
import com.elvimex.tv.data.xtream.XtreamMoviesResult
import com.elvimex.tv.data.xtream.XtreamSeriesResult
import com.elvimex.tv.data.xtream.XtreamSession
import com.elvimex.tv.entitlement.LocalMacawEntitlementController
import kotlinx.coroutines.launch

/**
 * Most callback parameters have defaults that return an error result, `false` or an empty status,
 * so the screen still composes when a caller wires up only some of them. The movie and series
 * loaders use `catalogRepository` when one is given; when it is null, the expression falls back to
 * loading directly through `client`.
 */
@Composable
internal fun PlaylistBrowserScreen(
    session: XtreamSession,
    client: XtreamClient,
    catalogRepository: XtreamCatalogRepository? = null,
    epgRepository: XtreamEpgRepository? = null,
    onChangePlaylist: () -> Unit,
    playlistConfiguration: PlaylistServerConfiguration? = null,
    savedServers: List<PlaylistServerConfiguration> = listOfNotNull(playlistConfiguration),
    externalSearchQuery: String? = null,
    externalSearchFocusRequest: String? = null,
    savedServerIds: Set<String> = emptySet(),
    onExternalSearchQueryChange: (String) -> Unit = {},
    onSavedServerSelected: (PlaylistServerConfiguration) -> Unit = {},
    onSavedServerDeleted: (PlaylistServerConfiguration) -> Unit = {},
    onSavePlaylistConfiguration: suspend (PlaylistServerConfiguration) -> Unit = {},
    onSyncPlaylistConfigurations: suspend () -> PlaylistServerConfiguration? = { playlistConfiguration },
    onSaveServer: suspend (PlaylistServerConfiguration, String, String, Boolean) -> String? = { _, _, _, _ -> null },
    onSaveEpgUrl: suspend (PlaylistServerConfiguration, String) -> Boolean = { _, _ -> false },
    onValidateEpg: suspend (PlaylistServerConfiguration) -> EpgRefreshResult = {
        EpgRefreshResult.Error("EPG validation is unavailable.", EpgRefreshStatus())
    },
    onRefreshEpg: suspend (PlaylistServerConfiguration) -> EpgRefreshResult = {
        EpgRefreshResult.Error("EPG refresh is unavailable.", EpgRefreshStatus())
    },
    onLoadEpgStatus: suspend (PlaylistServerConfiguration) -> EpgRefreshStatus = { EpgRefreshStatus() },
    onDeletePlaylist: suspend (String) -> Boolean = { false },
    onTestConnection: suspend (XtreamCredentials) -> XtreamConnectionTestResult = client::testConnection,
    onActivateServerSlot: suspend (PlaylistServerConfiguration, PlaylistServerSlot) -> PlaylistServerActivationResult = { _, _ ->
        PlaylistServerActivationResult.Error("Server switching is unavailable.")
    },
    onSaveServerUrls: suspend (PlaylistServerConfiguration, String) -> ServerUrlsSaveResult = { _, _ ->
        ServerUrlsSaveResult.Error("Saving server URLs is unavailable.")
    },
    onRefreshServers: suspend (PlaylistServerConfiguration, Boolean) -> PlaylistServerRefreshResult = { _, _ ->
        PlaylistServerRefreshResult.Error("Server refresh is unavailable.")
    },
    loadMovieCatalog: suspend (XtreamCredentials) -> XtreamMoviesResult = { credentials ->
        catalogRepository?.loadMovies(credentials) ?: client.loadMovies(credentials)
    },
    loadSeriesCatalog: suspend (XtreamCredentials) -> XtreamSeriesResult = { credentials ->
        catalogRepository?.loadSeries(credentials) ?: client.loadSeries(credentials)
    },
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // `premiumEnabled` is read from this state when a navigation callback runs. It decides whether
    // My List and Search open or the premium dialog is shown instead.
    val entitlementState = LocalMacawEntitlementController.current.state
    val playlistId = session.credentials.playlistId
    // Every `remember(playlistId)` value below is recreated when the playlist id changes.
    // Switching playlists therefore resets the section to LIVE and clears any selection, search
    // and My List state.
    var displayedSession by remember(playlistId) { mutableStateOf(session) }
    // Passed to the movies, series, My List and search screens. It is raised by one after a
    // successful server refresh of the displayed playlist, for example from 0 to 1.
    var catalogRefreshGeneration by remember(playlistId) { mutableStateOf(0) }
    // A snapshot of the displayed session read during this composition, so all section screens and
    // loader lambdas built below use the same credentials.
    val activeSession = displayedSession
    var section by remember(playlistId) { mutableStateOf(BrowserSection.LIVE) }
    // Records which section opened Search, so `returnFromSearch` can go back to it.
    var searchReturnSection by remember(playlistId) { mutableStateOf(BrowserSection.LIVE) }
    var localSearchQuery by remember(playlistId) { mutableStateOf("") }
    var returnToSearch by remember(playlistId) { mutableStateOf(false) }
    // True when a search result opened a content screen straight onto an item. In that case the
    // content screen's Back action returns to SEARCH instead of staying in its own section.
    var searchResultOpenDirectly by remember(playlistId) { mutableStateOf(false) }
    // A counter that section screens receive. It is raised by `returnFromSearch` and set back to 0
    // whenever the user moves between sections through the navigation callbacks.
    var searchReturnFocusSignal by remember(playlistId) { mutableStateOf(0) }
    var contentSelection by remember(playlistId) { mutableStateOf<BrowserContentSelection?>(null) }
    var returnToMyList by remember(playlistId) { mutableStateOf(false) }
    var myListChannels by remember(playlistId) { mutableStateOf<List<XtreamChannel>>(emptyList()) }
    // Used as the prefix of `myListFocusedItemKey` in the form "tab:id", for example
    // "CHANNELS:42".
    var myListTab by remember(playlistId) { mutableStateOf("CHANNELS") }
    var myListOpenGroupId by remember(playlistId) { mutableStateOf<Long?>(null) }
    var myListFocusedItemKey by remember(playlistId) { mutableStateOf<String?>(null) }
    // These values use plain `remember` with no key, so they survive a change of playlist id,
    // unlike the state above.
    var showServerManager by remember { mutableStateOf(false) }
    var serverSettingsFocusSignal by remember { mutableStateOf(0) }
    var serversRefreshing by remember { mutableStateOf(false) }
    var refreshResultMessage by remember { mutableStateOf<String?>(null) }
    var refreshResultIsError by remember { mutableStateOf(false) }
    var showPremiumDialog by remember { mutableStateOf(false) }

    // When a new `session` object arrives with the same playlist id, `remember(playlistId)` keeps
    // the old value, so this effect copies the new session in. When the id changes, the state is
    // recreated from `session` anyway.
    LaunchedEffect(session) {
        displayedSession = session
    }

    // A second call is ignored while a refresh is running, so tapping repeatedly cannot start
    // overlapping refreshes. Any previous result message is cleared before the coroutine starts.
    fun refreshSavedServers() {
        if (serversRefreshing) return
        serversRefreshing = true
        refreshResultMessage = null
        refreshResultIsError = false
        scope.launch {
            try {
                // Uses the synced configuration first and falls back to the
                // `playlistConfiguration` parameter. If both are null the coroutine ends with no
                // message shown, and the `finally` block still clears `serversRefreshing`.
                val configuration = onSyncPlaylistConfigurations() ?: playlistConfiguration ?: return@launch
                // Any result type other than `Error` counts as success and produces the fixed
                // success message.
                when (val result = onRefreshServers(configuration, true)) {
                    is PlaylistServerRefreshResult.Error -> {
                        refreshResultIsError = true
                        refreshResultMessage = result.message
                    }
                    else -> {
                        refreshResultIsError = false
                        refreshResultMessage = "Servers have been refreshed successfully."
                        // The catalog counter is raised only when the refreshed configuration
                        // belongs to the playlist currently shown. For example, refreshing
                        // configuration "B" while "A" is displayed shows the success message but
                        // does not make the screens reload their catalogs.
                        if (configuration.playlistId == displayedSession.credentials.playlistId) {
                            catalogRefreshGeneration += 1
                        }
                    }
                }
            } finally {
                // Always runs, even on an early return or an exception, so the progress dialog and
                // the re-entry guard do not stay stuck on.
                serversRefreshing = false
            }
        }
    }

    // Clears the selection and both search flags before switching back to the section that opened
    // Search. It then raises the focus signal so that section can react to the return.
    fun returnFromSearch() {
        returnToSearch = false
        searchResultOpenDirectly = false
        contentSelection = null
        section = searchReturnSection
        searchReturnFocusSignal += 1
    }

    // Dialogs are drawn later in this `Box`, so they sit on top of the section content.
    Box(modifier.fillMaxSize()) {
        // Rebuild the section content whenever the displayed account changes.
        key(
            activeSession.credentials.playlistId,
            activeSession.credentials.serverUrl,
            activeSession.credentials.username,
        ) {
            // Only the screen for the current `section` is composed. Leaving a section removes its
            // composable, so any local state it keeps in `remember` is lost.
            when (section) {
                // Arguments are positional and must match `LiveGuideScreen`'s parameter order. In
                // the Back-availability flag below, `&&` binds tighter than `||`, so it reads as a
                // Live selection together with either `returnToMyList`, or both `returnToSearch`
                // and `searchResultOpenDirectly`.
                BrowserSection.LIVE -> LiveGuideScreen(
                    activeSession,
                    client,
                    epgRepository,
                    onChangePlaylist,
                    {
                        // Both focus counters return to 0 before the section changes, so the next
                        // screen does not start with a count left over from the previous one.
                        searchReturnFocusSignal = 0
                        serverSettingsFocusSignal = 0
                        section = BrowserSection.MOVIES
                    },
                    {
                        searchReturnFocusSignal = 0
                        serverSettingsFocusSignal = 0
                        section = BrowserSection.SERIES
                    },
                    {
                        // Without premium, the section stays unchanged and only the purchase
                        // dialog opens.
                        if (entitlementState.premiumEnabled) {
                            section = BrowserSection.MY_LIST
                        } else {
                            showPremiumDialog = true
                        }
                    },
                    ::refreshSavedServers,
                    serversRefreshing,
                    {
                        if (entitlementState.premiumEnabled) {
                            // Stores the current section (LIVE here) before switching, so leaving
                            // Search returns to it.
                            searchReturnSection = section
                            localSearchQuery = ""
                            returnToSearch = false
                            searchResultOpenDirectly = false
                            section = BrowserSection.SEARCH
                        } else {
                            showPremiumDialog = true
                        }
                    },
                    { showPremiumDialog = true },
                    searchReturnFocusSignal,
                    { showServerManager = true },
                    serverSettingsFocusSignal,
                    (contentSelection as? BrowserContentSelection.Live)?.itemId,
                    contentSelection is BrowserContentSelection.Live &&
                        (returnToMyList || returnToSearch && searchResultOpenDirectly),
                    if (returnToMyList) myListChannels else null,
                    { itemId ->
                        contentSelection = null
                        // If neither `when` branch matches, only the selection is cleared and the
                        // live guide stays on screen.
                        when {
                            returnToMyList -> {
                                // Uses the channel id the live guide reports when closing, so My
                                // List refocuses the channel that was last shown, which may differ
                                // from the one first opened. The channel list is then dropped,
                                // because it is only passed to the guide while `returnToMyList` is
                                // true.
                                myListFocusedItemKey = "CHANNELS:$itemId"
                                myListChannels = emptyList()
                                returnToMyList = false
                                section = BrowserSection.MY_LIST
                            }
                            // Only a result that search opened directly returns to SEARCH here.
                            // Clearing the flag means a later Back from the guide does not repeat
                            // this jump.
                            returnToSearch && searchResultOpenDirectly -> {
                                searchResultOpenDirectly = false
                                section = BrowserSection.SEARCH
                            }
                        }
                    },
                    if (returnToSearch) {
                        { section = BrowserSection.SEARCH }
                    } else {
                        // When the guide was not reached from Search, no return-to-search action
                        // is passed.
                        null
                    },
                    Modifier.fillMaxSize(),
                )
                // Receives whatever movie catalog the repository already holds (null when there is
                // no repository) together with a loader and the refresh counter. The counter lets
                // the screen reload after a server refresh.
                BrowserSection.MOVIES -> MoviesScreen(
                    activeSession,
                    client,
                    {
                        searchReturnFocusSignal = 0
                        serverSettingsFocusSignal = 0
                        section = BrowserSection.LIVE
                    },
                    {
                        searchReturnFocusSignal = 0
                        serverSettingsFocusSignal = 0
                        section = BrowserSection.SERIES
                    },
                    {
                        if (entitlementState.premiumEnabled) {
                            section = BrowserSection.MY_LIST
                        } else {
                            showPremiumDialog = true
                        }
                    },
                    {
                        // Back from a movie opened through My List or through a direct search
                        // result. The selection is cleared first, so coming back to MOVIES later
                        // does not reopen the same item.
                        contentSelection = null
                        when {
                            returnToMyList -> {
                                returnToMyList = false
                                section = BrowserSection.MY_LIST
                            }
                            // A search result that opened a movie only through its category,
                            // without opening it directly, does not match here, so Back keeps the
                            // user in MOVIES.
                            returnToSearch && searchResultOpenDirectly -> {
                                searchResultOpenDirectly = false
                                section = BrowserSection.SEARCH
                            }
                        }
                    },
                    ::refreshSavedServers,
                    serversRefreshing,
                    {
                        if (entitlementState.premiumEnabled) {
                            searchReturnSection = section
                            localSearchQuery = ""
                            returnToSearch = false
                            searchResultOpenDirectly = false
                            section = BrowserSection.SEARCH
                        } else {
                            showPremiumDialog = true
                        }
                    },
                    { showPremiumDialog = true },
                    searchReturnFocusSignal,
                    { showServerManager = true },
                    serverSettingsFocusSignal,
                    onChangePlaylist,
                    (contentSelection as? BrowserContentSelection.Movie)?.itemId,
                    (contentSelection as? BrowserContentSelection.Movie)?.categoryId,
                    returnToMyList && contentSelection is BrowserContentSelection.Movie,
                    returnToSearch && searchResultOpenDirectly &&
                        contentSelection is BrowserContentSelection.Movie,
                    Modifier.fillMaxSize(),
                    { loadMovieCatalog(activeSession.credentials) },
                    catalogRepository?.peekMovies(activeSession.credentials),
                    catalogRefreshGeneration,
                )
                // Wired the same way as MOVIES, with the series catalog, series selection and
                // series loader.
                BrowserSection.SERIES -> SeriesScreen(
                    activeSession,
                    client,
                    {
                        searchReturnFocusSignal = 0
                        serverSettingsFocusSignal = 0
                        section = BrowserSection.LIVE
                    },
                    {
                        searchReturnFocusSignal = 0
                        serverSettingsFocusSignal = 0
                        section = BrowserSection.MOVIES
                    },
                    {
                        if (entitlementState.premiumEnabled) {
                            section = BrowserSection.MY_LIST
                        } else {
                            showPremiumDialog = true
                        }
                    },
                    {
                        // The same return logic as for movies: My List takes priority over Search
                        // when both flags are set.
                        contentSelection = null
                        when {
                            returnToMyList -> {
                                returnToMyList = false
                                section = BrowserSection.MY_LIST
                            }
                            returnToSearch && searchResultOpenDirectly -> {
                                searchResultOpenDirectly = false
                                section = BrowserSection.SEARCH
                            }
                        }
                    },
                    ::refreshSavedServers,
                    serversRefreshing,
                    {
                        if (entitlementState.premiumEnabled) {
                            searchReturnSection = section
                            localSearchQuery = ""
                            returnToSearch = false
                            searchResultOpenDirectly = false
                            section = BrowserSection.SEARCH
                        } else {
                            showPremiumDialog = true
                        }
                    },
                    { showPremiumDialog = true },
                    searchReturnFocusSignal,
                    { showServerManager = true },
                    serverSettingsFocusSignal,
                    onChangePlaylist,
                    (contentSelection as? BrowserContentSelection.Series)?.itemId,
                    (contentSelection as? BrowserContentSelection.Series)?.categoryId,
                    contentSelection is BrowserContentSelection.Series &&
                        (returnToMyList || returnToSearch && searchResultOpenDirectly),
                    Modifier.fillMaxSize(),
                    { loadSeriesCatalog(activeSession.credentials) },
                    catalogRepository?.peekSeries(activeSession.credentials),
                    catalogRefreshGeneration,
                )
                // Search from My List is not gated on premium here, unlike the entry points in the
                // other sections.
                BrowserSection.MY_LIST -> MyListScreen(
                    activeSession,
                    catalogRepository?.peekMovies(activeSession.credentials),
                    catalogRepository?.peekSeries(activeSession.credentials),
                    { loadMovieCatalog(activeSession.credentials) },
                    { loadSeriesCatalog(activeSession.credentials) },
                    catalogRefreshGeneration,
                    {
                        // Moving away from My List through the navigation callbacks clears
                        // `returnToMyList`, so the content screens that follow do not offer a way
                        // back to it.
                        returnToMyList = false
                        section = BrowserSection.LIVE
                    },
                    {
                        returnToMyList = false
                        section = BrowserSection.MOVIES
                    },
                    {
                        returnToMyList = false
                        section = BrowserSection.SERIES
                    },
                    ::refreshSavedServers,
                    serversRefreshing,
                    {
                        searchReturnSection = section
                        localSearchQuery = ""
                        returnToSearch = false
                        searchResultOpenDirectly = false
                        section = BrowserSection.SEARCH
                    },
                    { showPremiumDialog = true },
                    searchReturnFocusSignal,
                    { showServerManager = true },
                    { channel, channels ->
                        myListFocusedItemKey = "$myListTab:${channel.id}"
                        // The channel list from My List is handed to the live guide, which
                        // receives it only while `returnToMyList` is true.
                        myListChannels = channels
                        // The selection tells the target screen which item and category to open.
                        // `returnToMyList` makes that screen's Back action come back here.
                        contentSelection = BrowserContentSelection.Live(channel.id, channel.categoryId)
                        returnToMyList = true
                        section = BrowserSection.LIVE
                    },
                    { movie ->
                        myListFocusedItemKey = "$myListTab:${movie.id}"
                        contentSelection = BrowserContentSelection.Movie(movie.id, movie.categoryId)
                        returnToMyList = true
                        section = BrowserSection.MOVIES
                    },
                    { series ->
                        myListFocusedItemKey = "$myListTab:${series.id}"
                        contentSelection = BrowserContentSelection.Series(series.id, series.categoryId)
                        returnToMyList = true
                        section = BrowserSection.SERIES
                    },
                    myListTab,
                    myListOpenGroupId,
                    myListFocusedItemKey,
                    { tab, itemId ->
                        myListTab = tab
                        // Remembers the open tab, the group and the focused item, so My List
                        // restores the same view after it is left and shown again.
                        myListOpenGroupId = itemId
                        myListFocusedItemKey = "$tab:$itemId"
                    },
                    Modifier.fillMaxSize(),
                )
                // Detail and stream-URL lookups go straight to `client`, while the catalogs use
                // the repository cache and the loaders, the same as in the other sections.
                BrowserSection.SEARCH -> GlobalSearchScreen(
                    activeSession,
                    catalogRefreshGeneration,
                    localSearchQuery,
                    { query -> localSearchQuery = query },
                    catalogRepository?.peekMovies(activeSession.credentials),
                    catalogRepository?.peekSeries(activeSession.credentials),
                    { loadMovieCatalog(activeSession.credentials) },
                    { loadSeriesCatalog(activeSession.credentials) },
                    { streamId -> client.loadMovieDetails(activeSession.credentials, streamId) },
                    { seriesId -> client.loadSeriesDetails(activeSession.credentials, seriesId) },
                    { channel -> client.liveStreamUrl(activeSession.credentials, channel) },
                    epgRepository,
                    { destination, openDirectly ->
                        returnToMyList = false
                        // Opening a search result clears `returnToMyList` and sets
                        // `returnToSearch`, so the target screen's Back action leads to Search and
                        // not to My List.
                        returnToSearch = true
                        searchResultOpenDirectly = openDirectly
                        // `destination` supplies both the selection and the section to show.
                        // `openDirectly` decides whether Back returns straight to Search.
                        contentSelection = destination.selection
                        section = destination.section
                    },
                    ::returnFromSearch,
                    Modifier.fillMaxSize(),
                )
            }
        }

        // The dialog ignores Back and outside clicks, and its dismiss request does nothing, so it
        // closes only through the close callback passed last to `PlaylistServerManager`.
        if (showServerManager) {
            Dialog(
                onDismissRequest = {},
                properties = DialogProperties(
                    dismissOnBackPress = false,
                    dismissOnClickOutside = false,
                    usePlatformDefaultWidth = false,
                ),
            ) {
                PlaylistServerManager(
                    epgRepository,
                    playlistConfiguration,
                    savedServers,
                    externalSearchQuery,
                    externalSearchFocusRequest,
                    savedServerIds,
                    onExternalSearchQueryChange,
                    onSavedServerSelected,
                    onSavedServerDeleted,
                    onSavePlaylistConfiguration,
                    onSaveServer,
                    onSaveEpgUrl,
                    onValidateEpg,
                    onRefreshEpg,
                    onLoadEpgStatus,
                    onDeletePlaylist,
                    onTestConnection,
                    onActivateServerSlot,
                    onSaveServerUrls,
                    onChangePlaylist,
                    { showPremiumDialog = true },
                    {
                        showServerManager = false
                        // Raising the counter after closing gives the section screen a new value,
                        // so it can react to the server settings being closed.
                        serverSettingsFocusSignal += 1
                    },
                )
            }
        }

        // Shown for as long as `refreshSavedServers` is running, from the guard check until its
        // `finally` block clears the flag.
        if (serversRefreshing) {
            PlaylistRefreshProgressDialog()
        }

        // The result dialog stays open until its dismiss callback sets the message back to null. A
        // new refresh also clears it when it starts.
        refreshResultMessage?.let { message ->
            PlaylistRefreshResultDialog(message, refreshResultIsError, { refreshResultMessage = null })
        }

        // Several callbacks above set this flag: the gated My List and Search actions, and the
        // direct premium callbacks.
        if (showPremiumDialog) {
            PremiumPurchaseDialog({ showPremiumDialog = false })
        }
    }
}
