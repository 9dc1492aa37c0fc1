/*
 * Runs account sign-in or sign-up for device setup, confirms this device's ownership, applies the
 * returned entitlement, and then refreshes from the backend. Network calls run on the IO
 * dispatcher, and their outcomes are written into Compose state holders that the caller shares
 * with its UI. Each early exit sets the message and its error flag and clears the loading flag
 * before returning. On success, the loading flag is cleared only after the refresh finishes and
 * its outcome is stored in onboardingComplete.
 */
package com.elvimex.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.elvimex.tv.data.backend.AccountAuthenticationResult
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

suspend fun submitAccountSetup(
    entitlementController: MacawEntitlementController,
    current: MacawDeviceIdentity,
    backendClient: MacawBackendClient,
    email: String,
    password: String,
    createAccount: Boolean,
    deviceSetupMessageIsError: MutableState<Boolean>,
    deviceSetupMessage: MutableState<String?>,
    deviceOnboarding: MutableState<com.elvimex.tv.data.backend.DeviceOnboardingState?>,
    showingOwnershipAccount: MutableState<Boolean>,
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
    // Authentication runs off the main thread, and the suspend call resumes here with the result
    // before any state is touched.
    val authenticated = withContext(Dispatchers.IO) {
        authenticateAccount(
            backendClient = backendClient,
            email = email,
            password = password,
            createAccount = createAccount
        )
    }
    val authenticatedResult = when (authenticated) {
        is AccountAuthenticationResult.Authenticated -> authenticated
        is AccountAuthenticationResult.ConfirmationRequired -> {
            deviceSetupMessage.value = authenticated.message
            deviceSetupMessageIsError.value = false
            deviceSetupLoading.value = false
            return
        }
        is AccountAuthenticationResult.Error -> {
            deviceSetupMessage.value = authenticated.message
            deviceSetupMessageIsError.value = true
            deviceSetupLoading.value = false
            return
        }
    }
    // Ownership confirmation needs the authenticated result, so it is reached only after
    // authentication has succeeded.
    val confirmed = withContext(Dispatchers.IO) {
        confirmDeviceOwnership(
            backendClient = backendClient,
            identity = current,
            authenticated = authenticatedResult
        )
    }
    val confirmedResult = when (confirmed) {
        is DeviceOwnershipConfirmationResult.Success -> confirmed
        is DeviceOwnershipConfirmationResult.Error -> {
            deviceSetupMessage.value = confirmed.message
            deviceSetupMessageIsError.value = true
            deviceSetupLoading.value = false
            return
        }
    }
    // The server entitlement from the confirmation is applied before any success state is written
    // or the refresh starts.
    entitlementController.applyServerEntitlement(confirmedResult.entitlement)
    deviceSetupMessageIsError.value = false
    deviceSetupMessage.value = "Macaw Premium was activated successfully for ${confirmedResult.maskedEmail}."
    // Replacing onboarding with a fresh default state and hiding the ownership account view closes
    // the account step.
    deviceOnboarding.value = com.elvimex.tv.data.backend.DeviceOnboardingState()
    showingOwnershipAccount.value = false
    // Pauses for 1,200 ms before refreshing, so the success message stays in place for that time;
    // refreshFromBackend receives the same message holders afterwards.
    delay(1_200)
    val result = refreshFromBackend(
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
        currentIdentity = current
    )
    // The refresh's result becomes onboardingComplete, and loading stays set throughout the delay
    // and refresh until this point.
    onboardingComplete.value = result
    deviceSetupLoading.value = false
}
