/*
 * Uploads a playlist configuration with its current and new PIN to the backend, returns null on
 * success or an error message otherwise, and stores the returned identity in the shared state.
 */
package com.elvimex.tv

import androidx.compose.runtime.MutableState
import com.elvimex.tv.data.backend.MacawBackendClient
import com.elvimex.tv.data.backend.MacawDeviceIdentity
import com.elvimex.tv.data.xtream.PlaylistServerConfiguration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PlaylistUploadStep(
    private val deviceIdentity: MutableState<MacawDeviceIdentity?>,
    private val backendClient: MacawBackendClient,
) {
    suspend operator fun invoke(
        configuration: PlaylistServerConfiguration,
        currentPin: String,
        pin: String,
        pinChanged: Boolean,
    ): String? {
        val identity = deviceIdentity.value ?: return "Macaw could not verify this device."
        val upload = withContext(Dispatchers.IO) {
            backendClient.uploadPlaylist(
                identity,
                configuration,
                currentPin,
                pin,
                pinChanged,
            )
        }
        // The identity is replaced even when the upload fails, so anything sharing this state sees
        // the backend's latest identity.
        deviceIdentity.value = upload.identity
        // A failed upload that has no message of its own falls back to a generic sync error.
        return if (upload.uploaded) null else upload.message ?: "The playlist could not be synced to the portal."
    }
}
