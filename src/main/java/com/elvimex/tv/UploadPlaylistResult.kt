/*
 * Uploads a playlist configuration for a device identity with the current PIN, passing null and
 * false as the client's last two arguments, and returns its upload result.
 */
package com.elvimex.tv

import com.elvimex.tv.data.backend.DevicePlaylistUploadResult
import com.elvimex.tv.data.backend.MacawBackendClient
import com.elvimex.tv.data.backend.MacawDeviceIdentity
import com.elvimex.tv.data.xtream.PlaylistServerConfiguration

internal fun uploadPlaylistResult(
    client: MacawBackendClient,
    identity: MacawDeviceIdentity,
    configuration: PlaylistServerConfiguration,
    currentPin: String
): DevicePlaylistUploadResult = client.uploadPlaylist(
    identity,
    configuration,
    currentPin,
    null,
    false
)
