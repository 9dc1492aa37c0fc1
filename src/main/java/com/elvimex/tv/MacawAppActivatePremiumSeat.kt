/*
 * Activates a chosen premium seat for the current device through the backend, then hands the
 * outcome to finishAccountAction. The backend call runs on the IO dispatcher, and the shared
 * completion step is called only after it returns. That step receives the result along with every
 * Compose state holder, store and scope it may touch, so the caller must be inside a coroutine.
 * Only one step is specific to premium seats: the fixed success text and the request to show
 * onboarding.
 */
package com.elvimex.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.elvimex.tv.data.backend.AccountDeviceContext
import com.elvimex.tv.data.backend.DeviceOnboardingState
import com.elvimex.tv.data.backend.MacawBackendClient
import com.elvimex.tv.data.backend.MacawDeviceIdentity
import com.elvimex.tv.data.backend.MacawDeviceIdentityStore
import com.elvimex.tv.data.xtream.PlaylistCredentialsStore
import com.elvimex.tv.data.xtream.PlaylistServerConfiguration
import com.elvimex.tv.entitlement.EntitlementRenewal
import com.elvimex.tv.entitlement.MacawEntitlementController

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Of its parameters, only the backend client, current identity, account token and seat id are used
 * directly for the seat request. Every other parameter is forwarded unchanged to
 * finishAccountAction, and this function neither reads nor writes any state holder itself.
 */
internal suspend fun macawAppActivatePremiumSeat(
    backendClient: MacawBackendClient,
    currentIdentity: MacawDeviceIdentity,
    accountToken: String,
    seatId: String,
    appScope: CoroutineScope,
    deviceIdentityStore: MacawDeviceIdentityStore,
    deviceIdentityState: MutableState<MacawDeviceIdentity?>,
    deviceSetupMessageState: MutableState<String?>,
    deviceSetupMessageIsErrorState: MutableState<Boolean>,
    generalAccountContextState: MutableState<AccountDeviceContext?>,
    generalAccountTokenState: MutableState<String?>,
    showingGeneralAccountState: MutableState<Boolean>,
    renewal: EntitlementRenewal,
    controller: MacawEntitlementController,
    credentialsStore: PlaylistCredentialsStore,
    latestEntitlementControllerState: State<MacawEntitlementController>,
    deviceOnboardingState: MutableState<DeviceOnboardingState?>,
    playlistConfigurationsState: MutableState<List<PlaylistServerConfiguration>>,
    playlistConfigurationState: MutableState<PlaylistServerConfiguration?>,
    onboardingCompleteState: MutableState<Boolean>,
    deviceSetupLoadingState: MutableState<Boolean>
) {
    // withContext suspends until the client returns, so result exists before anything is passed
    // on. If the client throws, the exception leaves this function and finishAccountAction is
    // never called.
    val result = withContext(Dispatchers.IO) {
        backendClient.activateAvailableAccountSeat(currentIdentity, accountToken, seatId)
    }
    // The same completion routine receives both successful and failed results. This call adds the
    // premium-specific success message and showOnboarding = true, and it passes the parameter
    // controller under the name entitlementController.
    finishAccountAction(
        appScope = appScope,
        currentIdentity = currentIdentity,
        deviceIdentityStore = deviceIdentityStore,
        deviceIdentityState = deviceIdentityState,
        deviceSetupMessageState = deviceSetupMessageState,
        deviceSetupMessageIsErrorState = deviceSetupMessageIsErrorState,
        generalAccountContextState = generalAccountContextState,
        generalAccountTokenState = generalAccountTokenState,
        showingGeneralAccountState = showingGeneralAccountState,
        renewal = renewal,
        entitlementController = controller,
        credentialsStore = credentialsStore,
        backendClient = backendClient,
        latestEntitlementControllerState = latestEntitlementControllerState,
        deviceOnboardingState = deviceOnboardingState,
        playlistConfigurationsState = playlistConfigurationsState,
        playlistConfigurationState = playlistConfigurationState,
        onboardingCompleteState = onboardingCompleteState,
        deviceSetupLoadingState = deviceSetupLoadingState,
        result = result,
        successMessage = "Premium was activated on this device. Add or sync a playlist to continue.",
        showOnboarding = true
    )
}
