/*
 * Syncs device state with the backend, then picks the playlist configuration a session should use.
 * The store is read only when a device identity exists and refreshFromBackend returns true.
 * Callers therefore get null both when the device is not yet identified and when the sync fails.
 */
package com.elvimex.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.elvimex.tv.data.backend.DeviceOnboardingState
import com.elvimex.tv.data.backend.MacawBackendClient
import com.elvimex.tv.data.backend.MacawDeviceIdentity
import com.elvimex.tv.data.backend.MacawDeviceIdentityStore
import com.elvimex.tv.data.xtream.PlaylistCredentialsStore
import com.elvimex.tv.data.xtream.PlaylistServerConfiguration
import com.elvimex.tv.data.xtream.XtreamSession
import com.elvimex.tv.entitlement.EntitlementRenewal
import com.elvimex.tv.entitlement.MacawEntitlementController

@Suppress("LongParameterList")
internal suspend fun resolveSessionConfiguration(
    store: PlaylistCredentialsStore,
    deviceIdentity: MutableState<MacawDeviceIdentity?>,
    renewal: EntitlementRenewal,
    controller: MacawEntitlementController,
    client: MacawBackendClient,
    latestEntitlementController: State<MacawEntitlementController>,
    deviceSetupMessage: MutableState<String?>,
    deviceSetupMessageIsError: MutableState<Boolean>,
    deviceIdentityStore: MacawDeviceIdentityStore,
    deviceOnboarding: MutableState<DeviceOnboardingState?>,
    playlistConfigurations: MutableState<List<PlaylistServerConfiguration>>,
    playlistConfiguration: MutableState<PlaylistServerConfiguration?>,
    session: XtreamSession,
): PlaylistServerConfiguration? {
    // A missing identity returns null before any backend call. The captured value is also passed
    // on as currentIdentity, alongside the mutable state.
    val device = deviceIdentity.value ?: return null
    val synced = refreshFromBackend(
        renewal = renewal,
        entitlementController = controller,
        credentialsStore = store,
        backendClient = client,
        deviceIdentity = deviceIdentity,
        latestEntitlementController = latestEntitlementController,
        deviceSetupMessage = deviceSetupMessage,
        deviceSetupMessageIsError = deviceSetupMessageIsError,
        deviceIdentityStore = deviceIdentityStore,
        deviceOnboarding = deviceOnboarding,
        playlistConfigurations = playlistConfigurations,
        playlistConfiguration = playlistConfiguration,
        currentIdentity = device,
    )
    // A false sync result ends with null rather than falling back to whatever the store already
    // held.
    if (!synced) {
        return null
    }
    // Prefer the configuration of the session's playlist, else the active one.
    return store.loadConfigurations().firstOrNull { it.playlistId == session.credentials.playlistId }
        ?: store.loadConfiguration()
}
