/*
 * Runs device onboarding as one suspending step: it registers the device, then refreshes
 * entitlement and playlist state from the backend using the identity that registration returned.
 * Inputs and outputs are Compose state holders supplied by the caller, so the helpers can publish
 * progress and messages to the UI through them. On both return paths the loading flag ends false.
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
 * current is only the starting identity for registration; the refresh works with the identity that
 * registration hands back.
 */
internal class DeviceSetupFlow(
    private val current: MacawDeviceIdentity,
    private val backendClient: MacawBackendClient,
    private val deviceSetupMessage: MutableState<String?>,
    private val deviceSetupMessageIsError: MutableState<Boolean>,
    private val deviceIdentityStore: MacawDeviceIdentityStore,
    private val deviceIdentity: MutableState<MacawDeviceIdentity?>,
    private val renewal: EntitlementRenewal,
    private val entitlementController: MacawEntitlementController,
    private val credentialsStore: PlaylistCredentialsStore,
    private val latestEntitlementController: State<MacawEntitlementController>,
    private val deviceOnboarding: MutableState<DeviceOnboardingState?>,
    private val playlistConfigurations: MutableState<List<PlaylistServerConfiguration>>,
    private val playlistConfiguration: MutableState<PlaylistServerConfiguration?>,
    private val onboardingComplete: MutableState<Boolean>,
    private val deviceSetupLoading: MutableState<Boolean>,
) {
    // Registers the device when needed, then refreshes from the backend;
    // onboarding is complete only when the refresh reports success.
    suspend operator fun invoke() {
        // A null identity means registration did not succeed, so the flow stops without
        // refreshing, marks onboarding incomplete and ends loading.
        val identity = registerIfNeeded(
            backendClient = backendClient,
            deviceSetupMessage = deviceSetupMessage,
            deviceSetupMessageIsError = deviceSetupMessageIsError,
            deviceIdentityStore = deviceIdentityStore,
            deviceIdentity = deviceIdentity,
            current = current,
        ) ?: return run {
            onboardingComplete.value = false
            deviceSetupLoading.value = false
        }
        val completed = refreshFromBackend(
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
        // Completion is written before loading is turned off, so it already holds the refresh
        // result when loading ends.
        onboardingComplete.value = completed
        deviceSetupLoading.value = false
    }
}
