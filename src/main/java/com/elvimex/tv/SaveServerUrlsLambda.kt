/*
 * Wraps saveServerUrls with the backend client, device identity, store, selector and repository,
 * and adds a session callback of its own. When saveServerUrls reports an updated session, that
 * session is forwarded to onSessionChanged and an EPG refresh is scheduled. This happens only if
 * the update belongs to the same playlist as the session given at construction.
 */
package com.elvimex.tv

import android.content.Context
import androidx.compose.runtime.MutableState
import com.elvimex.tv.data.backend.MacawBackendClient
import com.elvimex.tv.data.backend.MacawDeviceIdentity
import com.elvimex.tv.data.xtream.EpgRefreshScheduler
import com.elvimex.tv.data.xtream.PlaylistCredentialsStore
import com.elvimex.tv.data.xtream.PlaylistServerConfiguration
import com.elvimex.tv.data.xtream.PlaylistServerSelector
import com.elvimex.tv.data.xtream.ServerUrlsSaveResult
import com.elvimex.tv.data.xtream.XtreamCatalogRepository
import com.elvimex.tv.data.xtream.XtreamSession

/**
 * The session is fixed at construction and is only read to compare playlist ids. It is never
 * replaced, so a wrapper built for one playlist ignores updates for any other.
 */
internal class SaveServerUrlsLambda(
    private val session: XtreamSession,
    private val onSessionChanged: (XtreamSession) -> Unit,
    private val context: Context,
    private val credentialsStore: PlaylistCredentialsStore,
    private val serverSelector: PlaylistServerSelector,
    private val deviceIdentity: MutableState<MacawDeviceIdentity?>,
    private val catalogRepository: XtreamCatalogRepository,
    private val backendClient: MacawBackendClient,
    private val playlistConfigurations: MutableState<List<PlaylistServerConfiguration>>,
    private val playlistConfiguration: MutableState<PlaylistServerConfiguration?>,
) {
    /**
     * Saves the server URLs of the given configuration, synced with the playlist PIN. The callback
     * receives each updated session.
     */
    suspend operator fun invoke(
        configuration: PlaylistServerConfiguration,
        pin: String,
    ): ServerUrlsSaveResult =
        saveServerUrls(
            credentialsStore = credentialsStore,
            serverSelector = serverSelector,
            deviceIdentity = deviceIdentity,
            catalogRepository = catalogRepository,
            backendClient = backendClient,
            playlistConfigurations = playlistConfigurations,
            playlistConfiguration = playlistConfiguration,
            configuration = configuration,
            pin = pin,
        ) { updatedSession ->
            if (session.credentials.playlistId == updatedSession.credentials.playlistId) {
                // This line runs only when the ids match. With a session for playlist A, an update
                // for A reaches here, while an update for playlist B is ignored entirely.
                onSessionChanged(updatedSession)
                // The EPG schedule is set from the updated credentials, so it follows the session
                // that was just published.
                EpgRefreshScheduler.schedule(context = context, credentials = updatedSession.credentials)
            }
        }
}
