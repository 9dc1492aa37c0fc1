/*
 * Uploads a playlist configuration to the backend for the current device and, once it is accepted,
 * saves it locally and refreshes the shared playlist state. It returns an error message, or null
 * on success. The steps run in order: check identity, upload, store the returned identity, then
 * persist and reload.
 */
package com.elvimex.tv

import androidx.compose.runtime.MutableState
import com.elvimex.tv.data.backend.MacawBackendClient
import com.elvimex.tv.data.backend.MacawDeviceIdentity
import com.elvimex.tv.data.xtream.PlaylistCredentialsStore
import com.elvimex.tv.data.xtream.PlaylistServerConfiguration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uploadPlaylistSync(
    credentialsStore: PlaylistCredentialsStore,
    deviceIdentity: MutableState<MacawDeviceIdentity?>,
    backendClient: MacawBackendClient,
    playlistConfigurations: MutableState<List<PlaylistServerConfiguration>>,
    playlistConfiguration: MutableState<PlaylistServerConfiguration?>,
    configuration: PlaylistServerConfiguration,
    currentPin: String?,
    pin: String?,
    pinChanged: Boolean,
): String? {
    // Without a device identity nothing is uploaded and no state changes.
    val identity = deviceIdentity.value
        ?: return "Macaw could not verify this device."
    // Only the network call runs on Dispatchers.IO; the state writes below run on the caller's
    // dispatcher.
    val result = withContext(Dispatchers.IO) {
        backendClient.uploadPlaylist(
            identity,
            configuration,
            currentPin,
            pin,
            pinChanged,
        )
    }
    // This is stored before the success check, so the returned identity is kept even when the
    // upload fails.
    deviceIdentity.value = result.identity
    if (!result.uploaded) return result.message ?: "The playlist could not be synced to the portal."
    credentialsStore.upsertConfiguration(configuration, false)
    // Both the list and the selection are reloaded from the store after the upsert, so the states
    // match what was persisted.
    playlistConfigurations.value = credentialsStore.loadConfigurations()
    playlistConfiguration.value = credentialsStore.loadConfiguration()
    return null
}
