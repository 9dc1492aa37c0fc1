/*
 * Models the outcome of a device bootstrap: a Success bundles playlists, entitlement, onboarding
 * state, diagnostic policy and identity, while an Error carries only a message.
 */
package com.elvimex.tv.data.backend

import com.elvimex.tv.data.xtream.PlaylistServerConfiguration
import com.elvimex.tv.entitlement.ServerMacawEntitlement

sealed interface DeviceBootstrapResult {
    data class Success(
        val playlists: List<PlaylistServerConfiguration>,
        val entitlement: ServerMacawEntitlement,
        val onboarding: DeviceOnboardingState,
        val diagnostics: DeviceDiagnosticPolicy,
        val identity: MacawDeviceIdentity,
    ) : DeviceBootstrapResult

    data class Error(val message: String) : DeviceBootstrapResult
}
