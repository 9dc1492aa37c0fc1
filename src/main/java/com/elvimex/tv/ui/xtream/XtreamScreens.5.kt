/*
 * Hosts the Xtream browser as one composable that shows one of five panes (live, movies, series,
 * My List, search), with settings, a message dialog and a premium prompt drawn on top. All
 * navigation state lives in remembered Compose state inside this composable. Child screens get
 * that state as parameters and change it only through the lambdas passed to them. A pick made in
 * My List or search stores the item in selectedContent and sets a flag for where it came from,
 * which the movie and series back handlers use to route the user back. Premium-gated actions set
 * needsPremiumAccess instead of navigating, so the prompt appears over whichever pane is current.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.elvimex.tv.data.xtream.PlaylistServerConfiguration
import com.elvimex.tv.data.xtream.XtreamChannel
import com.elvimex.tv.data.xtream.XtreamClient
import com.elvimex.tv.data.xtream.XtreamEpgRepository
import com.elvimex.tv.data.xtream.XtreamMovie
import com.elvimex.tv.data.xtream.XtreamSeries
import com.elvimex.tv.data.xtream.XtreamSession
import com.elvimex.tv.entitlement.MacawEntitlementState

/**
 * Most parameters, from selectedPlaylist through onChannelHiddenChanged, are passed straight to
 * SettingsScreen. client, session and entitlementState also feed the content panes, and
 * epgRepository also goes to LiveBrowserScreen. onPremiumRequired is used both by settings and by
 * the premium prompt's upgrade action.
 */
@Composable
fun PlaylistBrowserScreen(
    client: XtreamClient,
    session: XtreamSession,
    entitlementState: MacawEntitlementState,
    selectedPlaylist: PlaylistServerConfiguration,
    epgRepository: XtreamEpgRepository,
    playlists: List<PlaylistServerConfiguration>,
    appVersion: String,
    deviceName: String,
    hiddenCategoryIds: Set<Int>,
    onSelectPlaylist: (PlaylistServerConfiguration) -> Unit,
    onEditPlaylist: (PlaylistServerConfiguration) -> Unit,
    onDeletePlaylist: (PlaylistServerConfiguration) -> Unit,
    onCategoryHiddenChanged: (Int, Boolean) -> Unit,
    onSavePlaylist: (String, String, String, String, String) -> Unit,
    onCategoryMoved: (Int, Int, Int) -> Unit,
    onBooleanPreferenceChanged: (String, Boolean) -> Unit,
    onStringPreferenceChanged: (String, String) -> Unit,
    onIntPreferenceChanged: (String, Int) -> Unit,
    onLongPreferenceChanged: (String, Long) -> Unit,
    onEpgSourceChanged: (String, String) -> Unit,
    onChannelMoved: (Int, Int, Int) -> Unit,
    onChannelHiddenChanged: (Int, Int, Boolean) -> Unit,
    onPremiumRequired: () -> Unit,
) {
    // Picks the single pane composed by the when below. It starts at LIVE and survives
    // recomposition through remember.
    var section by remember { mutableStateOf(BrowserSection.LIVE) }
    // Set only by openSearch and passed to XtreamSearchScreen as originSection. Opening search
    // from the movie pane passes MOVIES, for example.
    var searchOriginSection by remember { mutableStateOf(BrowserSection.LIVE) }
    var searchQuery by remember { mutableStateOf("") }
    // Set true when a search result is chosen. Both back handlers test it before openedFromMyList,
    // so a return to search wins. It is reset by openSearch and by the My List movie and series
    // handlers.
    var returnToSearch by remember { mutableStateOf(false) }
    // Holds the watchNow flag from the chosen search result. It is cleared when a back handler
    // returns to SEARCH.
    var searchWatchNow by remember { mutableStateOf(false) }
    // The item handed to the live, movie and series panes as selection; null means nothing is
    // preselected. Only the back path for items opened from My List clears it.
    var selectedContent by remember { mutableStateOf<BrowserContentSelection?>(null) }
    // True while a pane was opened from My List, so back returns there instead of to LIVE.
    var openedFromMyList by remember { mutableStateOf(false) }
    // Scope list from a My List channel pick, passed to LiveBrowserScreen as scopeIds. It starts
    // empty.
    var selectedLiveScopeIds by remember { mutableStateOf<List<Int>>(emptyList()) }
    // The My List filter type, category and focused id are kept here rather than inside
    // MyListScreen. That pane leaves composition whenever the section changes, and this way its
    // filter and focus come back on return.
    var myListType by remember { mutableStateOf("CHANNELS") }
    var myListCategoryId by remember { mutableStateOf<Long?>(null) }
    var myListFocusedId by remember { mutableStateOf<String?>(null) }
    var settingsOpen by remember { mutableStateOf(false) }
    // Incremented each time settings closes and passed to every pane, so each change is a new
    // value the panes can react to.
    var settingsFocusRequest by remember { mutableStateOf(0) }
    // This signal and contentResetSignal only ever increase. Both are bumped by
    // openSectionFromHeader. headerFocusSignal reaches the live and movie panes, while
    // contentResetSignal reaches only the movie pane.
    var headerFocusSignal by remember { mutableStateOf(0) }
    var contentResetSignal by remember { mutableStateOf(0) }
    // A non-null value shows BrowserMessageDialog, and dismissing it sets the value back to null.
    var browserMessage by remember { mutableStateOf<String?>(null) }
    // While true, PremiumAccessPrompt is drawn over everything else. Gated actions set it; only
    // the prompt's back action clears it.
    var needsPremiumAccess by remember { mutableStateOf(false) }

    // Opens the search section and remembers where it was opened from.
    fun openSearch(origin: BrowserSection) {
        searchOriginSection = origin
        // Clears the query and both return flags, so every search starts blank. Opening from
        // MY_LIST gives origin MY_LIST and an empty query.
        searchQuery = ""
        returnToSearch = false
        searchWatchNow = false
        section = BrowserSection.SEARCH
    }

    // Bumps both signals even when target is already the current section. Pressing Movies while on
    // Movies leaves section unchanged but still raises contentResetSignal by one.
    fun openSectionFromHeader(target: BrowserSection) {
        section = target
        headerFocusSignal += 1
        contentResetSignal += 1
    }

    // Box stacks children in order of declaration: the pane first, then settings, the message
    // dialog and the premium prompt. The premium prompt therefore sits on top.
    Box(modifier = Modifier.fillMaxSize()) {
        // Only one branch is composed at a time. Switching section drops the previous pane
        // together with any state it remembered itself.
        when (section) {
            // The live pane is given no back, search or header callbacks here, only onSettings.
            BrowserSection.LIVE -> LiveBrowserScreen(
                client = client,
                session = session,
                epgRepository = epgRepository,
                selection = selectedContent,
                scopeIds = selectedLiveScopeIds,
                isPremiumActive = entitlementState.premiumEnabled,
                headerFocusSignal = headerFocusSignal,
                settingsFocusRequest = settingsFocusRequest,
                onSettings = { settingsOpen = true },
                modifier = Modifier.fillMaxSize(),
            )
            // The only pane given header navigation (onLive, onMovies, onMyList) and
            // contentResetSignal.
            BrowserSection.MOVIES -> MovieLibraryScreen(
                client = client,
                session = session,
                selection = selectedContent,
                isPremiumActive = entitlementState.premiumEnabled,
                headerFocusSignal = headerFocusSignal,
                contentResetSignal = contentResetSignal,
                settingsFocusRequest = settingsFocusRequest,
                // Goes back to search or My List when the item was opened from there.
                onBack = {
                    val target = if (returnToSearch) {
                        // From search, target is SEARCH and selectedContent is kept. From My List,
                        // returnToSearch is false, so target is MY_LIST and the flag and selection
                        // are then cleared. In any other case target is LIVE.
                        searchWatchNow = false
                        BrowserSection.SEARCH
                    } else if (openedFromMyList) {
                        BrowserSection.MY_LIST
                    } else {
                        BrowserSection.LIVE
                    }
                    section = target
                    if (openedFromMyList) {
                        // This reset runs after section has been set and only for My List origins.
                        // A selection made through search stays in place.
                        openedFromMyList = false
                        selectedContent = null
                    }
                },
                onSearch = {
                    if (entitlementState.premiumEnabled) {
                        // Search is gated: without premium the flag is raised and the section
                        // stays MOVIES.
                        openSearch(BrowserSection.MOVIES)
                    } else {
                        needsPremiumAccess = true
                    }
                },
                onPremiumRequired = { needsPremiumAccess = true },
                onSettings = { settingsOpen = true },
                onLive = { openSectionFromHeader(BrowserSection.LIVE) },
                onMovies = { openSectionFromHeader(BrowserSection.MOVIES) },
                onMyList = {
                    if (entitlementState.premiumEnabled) {
                        // Switching to My List from the movie header is gated the same way,
                        // leaving the section unchanged when premium is off.
                        section = BrowserSection.MY_LIST
                    } else {
                        needsPremiumAccess = true
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )
            // Uses the same back routing as the movie pane but gets no header or content-reset
            // signals.
            BrowserSection.SERIES -> SeriesLibraryScreen(
                client = client,
                session = session,
                selection = selectedContent,
                isPremiumActive = entitlementState.premiumEnabled,
                settingsFocusRequest = settingsFocusRequest,
                onBack = {
                    val target = if (returnToSearch) {
                        // Same as the movie pane: returning to search clears searchWatchNow first.
                        searchWatchNow = false
                        BrowserSection.SEARCH
                    } else if (openedFromMyList) {
                        BrowserSection.MY_LIST
                    } else {
                        BrowserSection.LIVE
                    }
                    section = target
                    if (openedFromMyList) {
                        openedFromMyList = false
                        selectedContent = null
                    }
                },
                onSearch = {
                    if (entitlementState.premiumEnabled) {
                        openSearch(BrowserSection.SERIES)
                    } else {
                        needsPremiumAccess = true
                    }
                },
                onPremiumRequired = { needsPremiumAccess = true },
                onSettings = { settingsOpen = true },
                modifier = Modifier.fillMaxSize(),
            )
            // The channel, movie and series callbacks store the picked item as selectedContent,
            // record its type and id as the focused My List entry, and set openedFromMyList. The
            // back handlers of the movie and series panes can then return here with that focus.
            // The header callbacks clear openedFromMyList before switching panes.
            BrowserSection.MY_LIST -> MyListScreen(
                session = session,
                typeName = myListType,
                categoryId = myListCategoryId,
                focusedId = myListFocusedId,
                isPremiumActive = entitlementState.premiumEnabled,
                settingsFocusRequest = settingsFocusRequest,
                onLive = {
                    openedFromMyList = false
                    section = BrowserSection.LIVE
                },
                onMovies = {
                    openedFromMyList = false
                    section = BrowserSection.MOVIES
                },
                onSeries = {
                    openedFromMyList = false
                    section = BrowserSection.SERIES
                },
                onSearch = { openSearch(BrowserSection.MY_LIST) },
                onPremiumRequired = { needsPremiumAccess = true },
                onSettings = { settingsOpen = true },
                onChannelSelected = { channel: XtreamChannel, scopeIds: List<Int> ->
                    myListType = "CHANNELS"
                    myListFocusedId = channel.id.toString()
                    selectedContent = BrowserContentSelection.Live(channel.id, channel.categoryId)
                    selectedLiveScopeIds = scopeIds
                    openedFromMyList = true
                    section = BrowserSection.LIVE
                },
                onMovieSelected = { movie: XtreamMovie ->
                    myListType = "MOVIES"
                    myListFocusedId = movie.id.toString()
                    selectedContent = BrowserContentSelection.Movie(movie.id, movie.categoryId)
                    openedFromMyList = true
                    returnToSearch = false
                    section = BrowserSection.MOVIES
                },
                onSeriesSelected = { series: XtreamSeries ->
                    myListType = "SERIES"
                    myListFocusedId = series.id.toString()
                    selectedContent = BrowserContentSelection.Series(series.id, series.categoryId)
                    openedFromMyList = true
                    returnToSearch = false
                    section = BrowserSection.SERIES
                },
                onFilterSelected = { typeName: String, categoryId: Long? ->
                    myListType = typeName
                    myListCategoryId = categoryId
                    myListFocusedId = null
                },
                modifier = Modifier.fillMaxSize(),
            )
            // The stream URL is built by client from the session credentials for each channel. A
            // chosen destination sets returnToSearch and clears openedFromMyList, so backing out
            // of a movie or series comes back to this pane.
            BrowserSection.SEARCH -> XtreamSearchScreen(
                session = session,
                query = searchQuery,
                originSection = searchOriginSection,
                isPremiumActive = entitlementState.premiumEnabled,
                onQueryChange = { query: String -> searchQuery = query },
                liveStreamUrl = { channel: XtreamChannel ->
                    client.liveStreamUrl(session.credentials, channel)
                },
                onDestinationSelected = { destination: SearchDestination, watchNow: Boolean ->
                    openedFromMyList = false
                    returnToSearch = true
                    searchWatchNow = watchNow
                    when (destination) {
                        is SearchDestination.Live -> {
                            // Each destination kind maps to the matching selection type and pane.
                            // A Movie destination, for example, becomes a Movie selection with its
                            // itemId and categoryId, and opens MOVIES.
                            selectedContent = BrowserContentSelection.Live(
                                destination.itemId,
                                destination.categoryId,
                            )
                            section = BrowserSection.LIVE
                        }
                        is SearchDestination.Movie -> {
                            selectedContent = BrowserContentSelection.Movie(
                                destination.itemId,
                                destination.categoryId,
                            )
                            section = BrowserSection.MOVIES
                        }
                        is SearchDestination.Series -> {
                            selectedContent = BrowserContentSelection.Series(
                                destination.itemId,
                                destination.categoryId,
                            )
                            section = BrowserSection.SERIES
                        }
                    }
                },
                onSearchSubmitted = {},
                modifier = Modifier.fillMaxSize(),
            )
        }

        if (settingsOpen) {
            // Arguments are positional, so their order must match the SettingsScreen signature.
            // The first bare lambda raises the premium prompt, and the last one closes settings.
            SettingsScreen(
                epgRepository,
                selectedPlaylist,
                playlists,
                appVersion,
                deviceName,
                hiddenCategoryIds,
                onSelectPlaylist,
                onEditPlaylist,
                onDeletePlaylist,
                onCategoryHiddenChanged,
                onSavePlaylist,
                onCategoryMoved,
                onBooleanPreferenceChanged,
                onStringPreferenceChanged,
                onIntPreferenceChanged,
                onLongPreferenceChanged,
                onEpgSourceChanged,
                onChannelMoved,
                onChannelHiddenChanged,
                { needsPremiumAccess = true },
                onPremiumRequired,
                {
                    // Closing settings also bumps settingsFocusRequest, giving the pane underneath
                    // a new value after each close.
                    settingsOpen = false
                    settingsFocusRequest += 1
                },
                Modifier.fillMaxSize(),
            )
        }

        // The dialog is composed only while a message is set.
        browserMessage?.let { message ->
            BrowserMessageDialog(
                message = message,
                onDismiss = { browserMessage = null },
            )
        }

        if (needsPremiumAccess) {
            // onUpgrade hands off to the caller's onPremiumRequired without clearing the flag
            // here. Only onBack hides the prompt.
            PremiumAccessPrompt(
                onUpgrade = onPremiumRequired,
                onBack = { needsPremiumAccess = false },
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}
