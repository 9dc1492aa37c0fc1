/*
 * Runs device onboarding in two steps: registerIfNeeded produces an identity or null, and only
 * with a non-null identity does refreshFromBackend run. Both steps are handed the same message,
 * error-flag, identity store and identity states, so the caller follows progress through those
 * shared states. The function returns nothing; its outcome is the final values it writes to
 * onboardingComplete and deviceSetupLoading.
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

// Registers the device if needed, then refreshes from the backend; onboarding
// is complete only when the refresh succeeds. Device setup loading ends either way.
internal suspend fun registerAndRefresh(
    current: MacawDeviceIdentity?,
    backendClient: MacawBackendClient,
    deviceSetupMessage: MutableState<String?>,
    deviceSetupMessageIsError: MutableState<Boolean>,
    deviceIdentityStore: MacawDeviceIdentityStore,
    deviceIdentity: MutableState<MacawDeviceIdentity?>,
    renewal: EntitlementRenewal,
    entitlementController: MacawEntitlementController,
    credentialsStore: PlaylistCredentialsStore,
    latestEntitlementController: State<MacawEntitlementController>,
    deviceOnboarding: MutableState<DeviceOnboardingState?>,
    playlistConfigurations: MutableState<List<PlaylistServerConfiguration>>,
    playlistConfiguration: MutableState<PlaylistServerConfiguration?>,
    onboardingComplete: MutableState<Boolean>,
    deviceSetupLoading: MutableState<Boolean>,
) {
    // The caller's current identity is passed last; a null result means there is no identity to
    // refresh with.
    val identity = registerIfNeeded(
        backendClient,
        deviceSetupMessage,
        deviceSetupMessageIsError,
        deviceIdentityStore,
        deviceIdentity,
        current,
    )
    // Early exit marks onboarding incomplete and still clears the loading flag, so it is never
    // left set on this path.
    if (identity == null) {
        setOnboardingComplete(onboardingComplete, false)
        setDeviceSetupLoading(deviceSetupLoading, false)
        return
    }

    // Refreshes with the identity just returned by registerIfNeeded rather than `current`, which
    // may have been null before registration.
    val refreshed = refreshFromBackend(
        renewal = renewal,
        entitlementController = entitlementController,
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
        currentIdentity = identity,
    )
    // The Boolean from the refresh is stored as is, so onboarding counts as complete only when
    // refreshFromBackend returned true.
    setOnboardingComplete(onboardingComplete, refreshed)
    // Clearing this flag is what lets renewalLoop start calling refreshIfDue, since it skips every
    // pass while loading is true.
    setDeviceSetupLoading(deviceSetupLoading, false)
}
