/*
 * Wraps the top-level refreshPlaylist call in an invokable object that holds its dependencies, the
 * session callback and the two Compose state holders for the playlist list and the current
 * configuration. Callers supply only the configuration and whether a refresh was requested, and
 * each call forwards everything else unchanged.
 */
package com.elvimex.tv

import android.content.Context
import androidx.compose.runtime.MutableState
import com.elvimex.tv.data.xtream.PlaylistCredentialsStore
import com.elvimex.tv.data.xtream.PlaylistServerConfiguration
import com.elvimex.tv.data.xtream.PlaylistServerRefreshResult
import com.elvimex.tv.data.xtream.PlaylistServerSelector
import com.elvimex.tv.data.xtream.XtreamCatalogRepository
import com.elvimex.tv.data.xtream.XtreamSession

/**
 * The MutableState holders are passed by reference, so refreshPlaylist receives the same objects
 * that the caller's composition observes.
 */
internal class RefreshPlaylistLambda(
    private val premiumEnabled: Boolean,
    private val serverSelector: PlaylistServerSelector,
    private val credentialsStore: PlaylistCredentialsStore,
    private val catalogRepository: XtreamCatalogRepository,
    private val session: XtreamSession,
    private val onSessionChanged: (XtreamSession) -> Unit,
    private val context: Context,
    private val playlistConfigurations: MutableState<List<PlaylistServerConfiguration>>,
    private val playlistConfiguration: MutableState<PlaylistServerConfiguration?>,
) {
    /**
     * Live EPG metadata loading is fixed to true here, so every refresh made through this wrapper
     * requests it.
     */
    suspend operator fun invoke(
        configuration: PlaylistServerConfiguration,
        refreshRequested: Boolean,
    ): PlaylistServerRefreshResult =
        refreshPlaylist(
            premiumEnabled = premiumEnabled,
            serverSelector = serverSelector,
            credentialsStore = credentialsStore,
            catalogRepository = catalogRepository,
            session = session,
            onSessionChanged = onSessionChanged,
            context = context,
            playlistConfigurations = playlistConfigurations,
            playlistConfiguration = playlistConfiguration,
            configuration = configuration,
            refreshRequested = refreshRequested,
            loadLiveEpgMetadata = true,
        )
}
