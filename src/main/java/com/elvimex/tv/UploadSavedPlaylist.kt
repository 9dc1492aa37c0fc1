/*
 * Uploads an already saved configuration for the given identity through the two-argument
 * uploadPlaylist, returning its result unchanged with no dispatcher switch.
 */
package com.elvimex.tv

import com.elvimex.tv.data.backend.DevicePlaylistUploadResult
import com.elvimex.tv.data.backend.MacawBackendClient
import com.elvimex.tv.data.backend.MacawDeviceIdentity
import com.elvimex.tv.data.xtream.PlaylistServerConfiguration

internal suspend fun uploadSavedPlaylist(
    backendClient: MacawBackendClient,
    identity: MacawDeviceIdentity,
    saved: PlaylistServerConfiguration,
): DevicePlaylistUploadResult = backendClient.uploadPlaylist(identity, saved)
