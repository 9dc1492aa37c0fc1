/*
 * Checks a playlist PIN against the backend. When no device identity is known, it returns false
 * without making a network call.
 */
package com.elvimex.tv

import androidx.compose.runtime.MutableState
import com.elvimex.tv.data.backend.MacawBackendClient
import com.elvimex.tv.data.backend.MacawDeviceIdentity
import com.elvimex.tv.data.xtream.PlaylistServerConfiguration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun verifyDevicePin(
    deviceIdentity: MutableState<MacawDeviceIdentity?>,
    backendClient: MacawBackendClient,
    configuration: PlaylistServerConfiguration,
    pin: String,
): Boolean {
    val identity = deviceIdentity.value ?: return false
    val result = withContext(Dispatchers.IO) {
        backendClient.verifyPlaylistPin(identity, configuration.playlistId, pin)
    }
    // The returned identity is stored whether or not the PIN was accepted.
    deviceIdentity.value = result.identity
    // The result's uploaded flag serves as the answer to whether the PIN was accepted.
    return result.uploaded
}
