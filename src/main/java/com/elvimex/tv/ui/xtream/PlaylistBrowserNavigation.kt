/*
 * Top-level helpers that drive a playlist browser's navigation by writing into Compose
 * MutableState holders owned by the caller, so the UI reacts on its next recomposition. Opening a
 * section from the header or menu resets paging and the search refresh count. Entering search
 * records the section to go back to, and returnFromSearch restores it. My List and live search are
 * gated on the entitlement's premiumEnabled flag and show a premium prompt otherwise.
 * refreshSavedServers runs in a coroutine: it syncs from the portal, refreshes servers, then
 * reports through the message, error and generation states.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState
import com.elvimex.tv.data.xtream.PlaylistServerConfiguration
import com.elvimex.tv.data.xtream.PlaylistServerRefreshResult
import com.elvimex.tv.data.xtream.XtreamClient
import com.elvimex.tv.data.xtream.XtreamCredentials
import com.elvimex.tv.data.xtream.XtreamSession
import com.elvimex.tv.entitlement.MacawEntitlementState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// No-op callbacks.
private fun ignoreText(text: String) = Unit

private fun ignoreServerConfiguration(configuration: PlaylistServerConfiguration) = Unit

private fun ignoreOtherServerConfiguration(configuration: PlaylistServerConfiguration) = Unit

/**
 * Suspends, so it can only be called from a coroutine; it forwards the credentials unchanged to
 * the client's connection test.
 */
private suspend fun testConnection(client: XtreamClient, credentials: XtreamCredentials) =
    client.testConnection(credentials)

private fun openSearch(
    returnSection: MutableState<BrowserSection>,
    searchQuery: MutableState<String>,
    searchOpen: MutableState<Boolean>,
    searchTriggered: MutableState<Boolean>,
    currentSection: MutableState<BrowserSection>,
    section: BrowserSection,
) {
    // The section to come back to is saved first, because returnFromSearch later copies it into
    // currentSection. For example, calling this with LIVE leaves returnSection as LIVE and
    // currentSection as SEARCH.
    returnSection.value = section
    // The query and both search flags are cleared so each new search starts empty and not yet
    // submitted.
    searchQuery.value = ""
    searchOpen.value = false
    searchTriggered.value = false
    currentSection.value = BrowserSection.SEARCH
}

// Goes back to the section that was open before search and bumps the search refresh count.
private fun returnFromSearch(
    searchOpen: MutableState<Boolean>,
    searchTriggered: MutableState<Boolean>,
    contentSelection: MutableState<BrowserContentSelection?>,
    returnSection: MutableState<BrowserSection>,
    currentSection: MutableState<BrowserSection>,
    searchRefreshCount: MutableState<Int>,
) {
    searchOpen.value = false
    searchTriggered.value = false
    contentSelection.value = null
    // This reads whatever openSearch last stored, so a search reached another way returns to that
    // older section.
    currentSection.value = returnSection.value
    // The count goes up by one on each return, e.g. from 2 to 3, and is reset to 0 only by
    // openSectionFromHeader.
    searchRefreshCount.value = searchRefreshCount.value + 1
}

private fun openMoviesFromHeader(
    searchRefreshCount: MutableState<Int>,
    pageIndex: MutableState<Int>,
    currentSection: MutableState<BrowserSection>,
) = openSectionFromHeader(searchRefreshCount, pageIndex, currentSection, BrowserSection.MOVIES)

private fun openSeriesFromHeader(
    searchRefreshCount: MutableState<Int>,
    pageIndex: MutableState<Int>,
    currentSection: MutableState<BrowserSection>,
) = openSectionFromHeader(searchRefreshCount, pageIndex, currentSection, BrowserSection.SERIES)

private fun openSectionFromHeader(
    searchRefreshCount: MutableState<Int>,
    pageIndex: MutableState<Int>,
    currentSection: MutableState<BrowserSection>,
    section: BrowserSection,
) {
    // Both counters are zeroed so that a section opened from the header or menu always starts on
    // its first page.
    searchRefreshCount.value = 0
    pageIndex.value = 0
    currentSection.value = section
}

/**
 * Unlike openSearch, this does not touch returnSection, the query or the search flags, so the
 * previous query and return target are kept.
 */
private fun openSearchFromHeader(currentSection: MutableState<BrowserSection>) {
    currentSection.value = BrowserSection.SEARCH
}

private fun openLiveFromHeader(
    searchRefreshCount: MutableState<Int>,
    pageIndex: MutableState<Int>,
    currentSection: MutableState<BrowserSection>,
) = openSectionFromHeader(searchRefreshCount, pageIndex, currentSection, BrowserSection.LIVE)

/**
 * This has the same effect as openSeriesFromHeader.
 */
private fun openSeriesFromMenu(
    searchRefreshCount: MutableState<Int>,
    pageIndex: MutableState<Int>,
    currentSection: MutableState<BrowserSection>,
) = openSectionFromHeader(searchRefreshCount, pageIndex, currentSection, BrowserSection.SERIES)

private fun openMyListIfPremium(
    entitlement: MacawEntitlementState,
    currentSection: MutableState<BrowserSection>,
    premiumPromptVisible: MutableState<Boolean>,
) {
    // Non-premium users never reach My List; they only get the prompt, and currentSection stays as
    // it was.
    if (entitlement.premiumEnabled) {
        currentSection.value = BrowserSection.MY_LIST
    } else {
        premiumPromptVisible.value = true
    }
}

private fun openLiveSearchIfPremium(
    entitlement: MacawEntitlementState,
    returnSection: MutableState<BrowserSection>,
    searchQuery: MutableState<String>,
    searchOpen: MutableState<Boolean>,
    searchTriggered: MutableState<Boolean>,
    currentSection: MutableState<BrowserSection>,
    premiumPromptVisible: MutableState<Boolean>,
) {
    if (entitlement.premiumEnabled) {
        // LIVE is passed as the return section, so leaving search goes back to live channels.
        openSearch(returnSection, searchQuery, searchOpen, searchTriggered, currentSection, BrowserSection.LIVE)
    } else {
        premiumPromptVisible.value = true
    }
}

private fun openMyListFromMenu(
    entitlement: MacawEntitlementState,
    currentSection: MutableState<BrowserSection>,
    premiumPromptVisible: MutableState<Boolean>,
) {
    if (entitlement.premiumEnabled) {
        currentSection.value = BrowserSection.MY_LIST
    } else {
        premiumPromptVisible.value = true
    }
}

private fun refreshSavedServers(
    configuration: PlaylistServerConfiguration?,
    scope: CoroutineScope,
    serversRefreshing: MutableState<Boolean>,
    onSyncPlaylistConfigurations: suspend () -> PlaylistServerConfiguration?,
    onRefreshServers: suspend (PlaylistServerConfiguration, Boolean) -> PlaylistServerRefreshResult,
    refreshResultMessage: MutableState<String?>,
    refreshResultIsError: MutableState<Boolean>,
    displayedSession: MutableState<XtreamSession>,
    catalogRefreshGeneration: MutableState<Int>,
) {
    // The call does nothing when there is no saved configuration or a refresh is already flagged
    // as running.
    if (configuration == null || serversRefreshing.value) return
    scope.launch {
        serversRefreshing.value = true
        // The previous result is cleared before the sync starts, so an old message is not shown
        // next to the new attempt.
        refreshResultMessage.value = null
        refreshResultIsError.value = false
        try {
            val portalConfiguration = onSyncPlaylistConfigurations()
            if (portalConfiguration == null) {
                refreshResultIsError.value = true
                refreshResultMessage.value =
                    "Macaw could not sync an available playlist from the portal. Check the portal, then try again."
                // An early return still runs the finally block, so the refreshing flag is cleared.
                return@launch
            }
            // The configuration returned by the portal sync is used here and supplies its own
            // automatic-selection flag. The configuration argument only gates whether the refresh
            // starts.
            when (val result = onRefreshServers(portalConfiguration, portalConfiguration.automaticServerSelectionEnabled)) {
                is PlaylistServerRefreshResult.Success -> {
                    displayedSession.value = result.session
                    // The generation counter goes up on every success, warnings or not, so
                    // anything keyed on it reloads the catalog.
                    catalogRefreshGeneration.value += 1
                    // A success with warnings is still shown in the error style, with the warnings
                    // joined by two spaces after a fixed lead-in.
                    if (result.warnings.isNotEmpty()) {
                        refreshResultIsError.value = true
                        refreshResultMessage.value = buildString {
                            append("Live channels were refreshed. ")
                            append(result.warnings.joinToString("  "))
                        }
                    }
                }
                is PlaylistServerRefreshResult.Error -> {
                    refreshResultIsError.value = true
                    refreshResultMessage.value = result.message
                }
            }
        } finally {
            // This runs on success, error, early return or exception, so a failed refresh never
            // blocks later ones.
            serversRefreshing.value = false
        }
    }
}

private fun showPremiumPrompt(premiumPromptVisible: MutableState<Boolean>) {
    premiumPromptVisible.value = true
}

private fun openHeaderMenu(headerMenuOpen: MutableState<Boolean>) {
    headerMenuOpen.value = true
}

// Leaves multi-select for My List, or closes the selection while a search is open.
private fun onPageNumberSelected(
    multiSelectActive: MutableState<Boolean>,
    pageNumberText: MutableState<String>,
    contentSelection: MutableState<BrowserContentSelection?>,
    favoriteIds: MutableState<List<Int>>,
    currentSection: MutableState<BrowserSection>,
    searchOpen: MutableState<Boolean>,
    searchTriggered: MutableState<Boolean>,
    pageNumber: Int?,
) {
    // Multi-select is checked before search. If neither is active, nothing changes.
    if (multiSelectActive.value) {
        // A null page number leaves the existing page text as it is.
        if (pageNumber != null) pageNumberText.value = pageNumber.toString()
        multiSelectActive.value = false
        contentSelection.value = null
        // The favourite ids are replaced with an empty list as the app leaves multi-select.
        favoriteIds.value = emptyList()
        currentSection.value = BrowserSection.MY_LIST
    } else if (searchOpen.value) {
        searchTriggered.value = false
        contentSelection.value = null
        currentSection.value = BrowserSection.SEARCH
    }
}
