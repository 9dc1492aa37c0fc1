/*
 * Holds the outcome of a playlist upload, PIN check or delete, plus the identity to keep using.
 */
package com.elvimex.tv.data.backend

data class DevicePlaylistUploadResult(
    val uploaded: Boolean,
    val identity: MacawDeviceIdentity,
    val message: String? = null,
)
