/*
 * Saves an edited playlist server configuration, then pushes it into the Compose state and, when
 * it belongs to the current session's playlist, into the live session. The store is written first
 * without making the configuration active, so both later reloads read what was persisted. The EPG
 * refresh and the session swap run only on a playlist ID match.
 */
package com.elvimex.tv

import android.content.Context
import androidx.compose.runtime.MutableState
import com.elvimex.tv.data.xtream.EpgRefreshScheduler
import com.elvimex.tv.data.xtream.PlaylistCredentialsStore
import com.elvimex.tv.data.xtream.PlaylistServerConfiguration
import com.elvimex.tv.data.xtream.XtreamEpgRepository
import com.elvimex.tv.data.xtream.XtreamSession

@Suppress("LongParameterList")
internal suspend fun applyPlaylistConfiguration(
    configuration: PlaylistServerConfiguration,
    credentialsStore: PlaylistCredentialsStore,
    session: XtreamSession,
    epgRepository: XtreamEpgRepository,
    onSessionChanged: (XtreamSession) -> Unit,
    context: Context,
    playlistConfigurations: MutableState<List<PlaylistServerConfiguration>>,
    playlistConfiguration: MutableState<PlaylistServerConfiguration?>,
) {
    credentialsStore.upsertConfiguration(configuration, makeActive = false)
    if (session.credentials.playlistId == configuration.playlistId) {
        // Uses the new credentials with the existing catalog's channels, before the session itself
        // is replaced.
        epgRepository.ensureFullRefresh(configuration.activeCredentials(), session.catalog.channels)
    }
    playlistConfigurations.value = credentialsStore.loadConfigurations()
    playlistConfiguration.value = credentialsStore.loadConfiguration()
    // Only the playlist behind the current session is swapped into the live session.
    if (session.credentials.playlistId == configuration.playlistId) {
        val nextSession = session.copy(credentials = configuration.activeCredentials())
        onSessionChanged(nextSession)
        // Scheduling uses the new session's credentials, the same ones just passed to
        // onSessionChanged.
        EpgRefreshScheduler.schedule(context, nextSession.credentials)
    }
}
