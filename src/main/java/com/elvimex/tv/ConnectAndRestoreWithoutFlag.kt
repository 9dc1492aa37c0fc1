/*
 * Connects with a playlist's credentials and publishes the result into shared Compose state.
 * connectAndRestoreWithoutFlag makes the same call as connectAndRestore but leaves fromStartup at
 * its default of false, so success clears the startup-choice flag instead of raising it. connect
 * runs two suspended steps in order: an expiry check, then a catalog load. A failure in either
 * step stops there and leaves its message in error.
 */
package com.elvimex.tv

import androidx.compose.runtime.MutableState
import com.elvimex.tv.data.xtream.XtreamConnectionTestResult
import com.elvimex.tv.data.xtream.XtreamCredentials
import com.elvimex.tv.data.xtream.XtreamLoadResult
import com.elvimex.tv.data.xtream.XtreamSession

internal suspend fun connectAndRestoreWithoutFlag(
    credentials: XtreamCredentials,
    verifyUpcomingPlaylistExpiry: suspend (XtreamCredentials) -> XtreamConnectionTestResult,
    loadCatalog: suspend (XtreamCredentials) -> XtreamLoadResult,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    saveCredentials: suspend (XtreamCredentials) -> Unit,
    formCredentials: MutableState<XtreamCredentials?>,
    session: MutableState<XtreamSession?>,
    startupPlaylistChoiceRequired: MutableState<Boolean>,
    restoringSavedPlaylist: MutableState<Boolean>,
) {
    connect(verifyUpcomingPlaylistExpiry, loadCatalog, loading, error, saveCredentials, formCredentials, session, startupPlaylistChoiceRequired, restoringSavedPlaylist, credentials, true)
}

internal suspend fun connect(
    verifyUpcomingPlaylistExpiry: suspend (XtreamCredentials) -> XtreamConnectionTestResult,
    loadCatalog: suspend (XtreamCredentials) -> XtreamLoadResult,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    saveCredentials: suspend (XtreamCredentials) -> Unit,
    formCredentials: MutableState<XtreamCredentials?>,
    session: MutableState<XtreamSession?>,
    startupPlaylistChoiceRequired: MutableState<Boolean>,
    restoringSavedPlaylist: MutableState<Boolean>,
    credentials: XtreamCredentials,
    useExpiryFallback: Boolean,
    fromStartup: Boolean = false,
) {
    // Loading is raised and any earlier error is cleared before the first suspension, so the UI
    // shows progress and no stale message while both calls run.
    loading.value = true
    error.value = null
    when (val expiryResult = verifyUpcomingPlaylistExpiry(credentials)) {
        is XtreamConnectionTestResult.Error -> {
            error.value = expiryResult.message
            loading.value = false
            // Returning here skips the catalog load entirely when the expiry check fails.
            return
        }

        is XtreamConnectionTestResult.Success -> Unit
    }
    when (val result = loadCatalog(credentials)) {
        is XtreamLoadResult.Success -> {
            runCatching { saveCredentials(result.session.credentials) }
            formCredentials.value = result.session.credentials
            session.value = result.session
            // This is true only on the startup restore path; the default of false clears a flag
            // that an earlier startup restore may have set.
            startupPlaylistChoiceRequired.value = fromStartup
            restoringSavedPlaylist.value = false
            loading.value = false
        }
        is XtreamLoadResult.Error -> {
            // On either failure the session, the form credentials and both restore flags keep
            // their previous values.
            error.value = result.message
            loading.value = false
        }
    }
}
