/*
 * Checks a playlist PIN with the backend for the current device identity and writes the identity
 * returned by the backend back into the shared state.
 */
package com.elvimex.tv

import androidx.compose.runtime.MutableState
import com.elvimex.tv.data.backend.MacawBackendClient
import com.elvimex.tv.data.backend.MacawDeviceIdentity
import com.elvimex.tv.data.xtream.PlaylistServerConfiguration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PinCheckStep(
    private val deviceIdentity: MutableState<MacawDeviceIdentity?>,
    private val backendClient: MacawBackendClient,
) {
    suspend operator fun invoke(
        configuration: PlaylistServerConfiguration,
        pin: String,
    ): Boolean {
        // Without a known device identity, no request is made and the PIN counts as rejected.
        val identity = deviceIdentity.value ?: return false
        val result = withContext(Dispatchers.IO) {
            backendClient.verifyPlaylistPin(
                identity,
                configuration.playlistId,
                pin,
            )
        }
        deviceIdentity.value = result.identity
        // The response's uploaded flag alone decides whether the PIN is accepted.
        return result.uploaded
    }
}
