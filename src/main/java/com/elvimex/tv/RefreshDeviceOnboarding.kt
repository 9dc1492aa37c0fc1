/*
 * Re-runs the backend refresh for an onboarding identity without a confirmation call, stores
 * whether onboarding is complete, then clears the loading flag.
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
import com.elvimex.tv.entitlement.EntitlementRenewal
import com.elvimex.tv.entitlement.MacawEntitlementController

/**
 * Follows the same path confirmDeviceOwnership takes after a successful confirmation, but skips
 * the ownership call, the entitlement application and the 1.2 s pause. Here identity is passed as
 * currentIdentity and controller as entitlementController.
 */
internal suspend fun refreshDeviceOnboarding(
    identity: MacawDeviceIdentity,
    renewal: EntitlementRenewal,
    controller: MacawEntitlementController,
    credentialsStore: PlaylistCredentialsStore,
    backendClient: MacawBackendClient,
    deviceIdentity: MutableState<MacawDeviceIdentity?>,
    latestEntitlementController: State<MacawEntitlementController>,
    deviceSetupMessage: MutableState<String?>,
    deviceSetupMessageIsError: MutableState<Boolean>,
    deviceIdentityStore: MacawDeviceIdentityStore,
    deviceOnboarding: MutableState<DeviceOnboardingState?>,
    playlistConfigurations: MutableState<List<PlaylistServerConfiguration>>,
    playlistConfiguration: MutableState<PlaylistServerConfiguration?>,
    onboardingComplete: MutableState<Boolean>,
    deviceSetupLoading: MutableState<Boolean>
) {
    // The Boolean from refreshFromBackend is stored as the completion flag, whether it is true or
    // false.
    onboardingComplete.value = refreshFromBackend(
        renewal = renewal,
        entitlementController = controller,
        credentialsStore = credentialsStore,
        backendClient = backendClient,
        deviceIdentity = deviceIdentity,
        latestEntitlementController = latestEntitlementController,
        deviceSetupMessage = deviceSetupMessage,
        deviceSetupMessageIsError = deviceSetupMessageIsError,
        deviceIdentityStore = deviceIdentityStore,
        deviceOnboarding = deviceOnboarding,
        playlistConfigurations = playlistConfigurations,
        playlistConfiguration = playlistConfiguration,
        currentIdentity = identity
    )
    // Runs only after the refresh returns; if refreshFromBackend throws, this line is not reached
    // and deviceSetupLoading keeps its previous value.
    deviceSetupLoading.value = false
}
