/*
 * Forwards a save of server URLs to saveServerUrls, passing every argument in the same order and
 * returning its ServerUrlsSaveResult unchanged.
 */
package com.elvimex.tv

import androidx.compose.runtime.MutableState
import com.elvimex.tv.data.backend.MacawBackendClient
import com.elvimex.tv.data.backend.MacawDeviceIdentity
import com.elvimex.tv.data.xtream.PlaylistCredentialsStore
import com.elvimex.tv.data.xtream.PlaylistServerConfiguration
import com.elvimex.tv.data.xtream.PlaylistServerSelector
import com.elvimex.tv.data.xtream.ServerUrlsSaveResult
import com.elvimex.tv.data.xtream.XtreamCatalogRepository

/**
 * The MutableState parameters are handed on as holders, not as snapshots of their current values,
 * and a null pin is passed through as is.
 */
internal suspend fun saveServerUrlsFromSettings(
    credentialsStore: PlaylistCredentialsStore,
    serverSelector: PlaylistServerSelector,
    deviceIdentity: MutableState<MacawDeviceIdentity?>,
    catalogRepository: XtreamCatalogRepository,
    backendClient: MacawBackendClient,
    playlistConfigurations: MutableState<List<PlaylistServerConfiguration>>,
    playlistConfiguration: MutableState<PlaylistServerConfiguration?>,
    configuration: PlaylistServerConfiguration,
    pin: String?,
): ServerUrlsSaveResult = saveServerUrls(
    credentialsStore,
    serverSelector,
    deviceIdentity,
    catalogRepository,
    backendClient,
    playlistConfigurations,
    playlistConfiguration,
    configuration,
    pin,
)
