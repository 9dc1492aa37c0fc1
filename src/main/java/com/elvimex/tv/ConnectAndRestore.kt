/*
 * Restores a saved playlist at startup by handing off to connect with fromStartup set. A
 * successful load therefore also raises the flag saying a startup playlist choice is required. The
 * expiry check and the catalog load both happen inside connect.
 */
package com.elvimex.tv

import androidx.compose.runtime.MutableState
import com.elvimex.tv.data.xtream.XtreamConnectionTestResult
import com.elvimex.tv.data.xtream.XtreamCredentials
import com.elvimex.tv.data.xtream.XtreamLoadResult
import com.elvimex.tv.data.xtream.XtreamSession

internal suspend fun connectAndRestore(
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
    // The two trailing true arguments are useExpiryFallback and fromStartup, in that order.
    connect(verifyUpcomingPlaylistExpiry, loadCatalog, loading, error, saveCredentials, formCredentials, session, startupPlaylistChoiceRequired, restoringSavedPlaylist, credentials, true, true)
}
