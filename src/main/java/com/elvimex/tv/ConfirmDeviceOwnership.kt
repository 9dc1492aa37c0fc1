/*
 * Runs the owner-confirmation step of device onboarding and writes its outcome into Compose state
 * holders supplied by the caller. The backend call runs on the IO dispatcher. On success the
 * returned entitlement is applied, a success message is shown, the onboarding state is reset, and
 * after a short pause refreshFromBackend decides whether onboarding is complete. On an error only
 * the message state changes. Both branches end by clearing deviceSetupLoading.
 */
package com.elvimex.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.elvimex.tv.data.backend.DeviceOnboardingState
import com.elvimex.tv.data.backend.DeviceOwnershipConfirmationResult
import com.elvimex.tv.data.backend.MacawBackendClient
import com.elvimex.tv.data.backend.MacawDeviceIdentity
import com.elvimex.tv.data.backend.MacawDeviceIdentityStore
import com.elvimex.tv.data.xtream.PlaylistCredentialsStore
import com.elvimex.tv.data.xtream.PlaylistServerConfiguration
import com.elvimex.tv.entitlement.EntitlementRenewal
import com.elvimex.tv.entitlement.MacawEntitlementController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Confirms the proposed owner with the backend; on success applies the returned entitlement and refreshes.
internal suspend fun confirmDeviceOwnership(
    entitlementController: MacawEntitlementController,
    identity: MacawDeviceIdentity,
    backendClient: MacawBackendClient,
    deviceSetupMessageIsError: MutableState<Boolean>,
    deviceSetupMessage: MutableState<String?>,
    deviceOnboarding: MutableState<DeviceOnboardingState?>,
    renewal: EntitlementRenewal,
    credentialsStore: PlaylistCredentialsStore,
    deviceIdentity: MutableState<MacawDeviceIdentity?>,
    latestEntitlementController: State<MacawEntitlementController>,
    deviceIdentityStore: MacawDeviceIdentityStore,
    playlistConfigurations: MutableState<List<PlaylistServerConfiguration>>,
    playlistConfiguration: MutableState<PlaylistServerConfiguration?>,
    onboardingComplete: MutableState<Boolean>,
    deviceSetupLoading: MutableState<Boolean>
) {
    // withContext(Dispatchers.IO) moves the blocking backend request off the calling dispatcher
    // and resumes here with its result.
    when (val result = withContext(Dispatchers.IO) { backendClient.confirmProposedOwner(identity) }) {
        is DeviceOwnershipConfirmationResult.Success -> {
            // The entitlement is applied before any state changes, so the controller already holds
            // the server entitlement when the success message appears.
            entitlementController.applyServerEntitlement(result.entitlement)
            deviceSetupMessageIsError.value = false
            deviceSetupMessage.value = "Macaw Premium was activated successfully for ${result.maskedEmail}."
            // Onboarding is replaced with a default-constructed DeviceOnboardingState rather than
            // null.
            deviceOnboarding.value = DeviceOnboardingState()
            // The 1_200 ms pause keeps the success message on screen before refreshFromBackend
            // runs, which receives the same message state holders.
            delay(1_200)
            // The identity that was just confirmed is passed as currentIdentity. The Boolean
            // result becomes onboardingComplete.
            onboardingComplete.value = refreshFromBackend(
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
                currentIdentity = identity
            )
            // Loading is cleared only after the refresh returns, so the indicator covers both
            // confirmation and refresh.
            deviceSetupLoading.value = false
        }
        is DeviceOwnershipConfirmationResult.Error -> {
            // The backend's message is shown unchanged. Entitlement, onboarding state and
            // onboardingComplete are left as they were.
            deviceSetupMessage.value = result.message
            deviceSetupMessageIsError.value = true
            deviceSetupLoading.value = false
        }
    }
}
