/*
 * Restores this device from another device on the same account. The backend restore call runs on
 * the IO dispatcher. Its result, a fixed success message and every state holder and store are then
 * passed unchanged to finishAccountAction. Whether onboarding is requested depends on the source
 * device's premium flag, which is read from the account context already loaded rather than from
 * the backend result. The function is suspending, so callers must start it from a coroutine. It
 * calls finishAccountAction only after the IO work has returned.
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
 * Only accountContext is used locally, to look up the source device. All other parameters pass
 * straight through to restoreAccountDeviceAction or finishAccountAction.
 */
internal suspend fun restoreAccountDevices(
    accountContext: AccountDeviceContext,
    backendClient: MacawBackendClient,
    currentIdentity: MacawDeviceIdentity,
    accountToken: String,
    sourceDeviceId: String,
    appScope: CoroutineScope,
    deviceIdentityStore: MacawDeviceIdentityStore,
    deviceIdentityState: MutableState<MacawDeviceIdentity?>,
    deviceSetupMessageState: MutableState<String?>,
    deviceSetupMessageIsErrorState: MutableState<Boolean>,
    generalAccountContextState: MutableState<AccountDeviceContext?>,
    generalAccountTokenState: MutableState<String?>,
    showingGeneralAccountState: MutableState<Boolean>,
    renewal: EntitlementRenewal,
    entitlementController: MacawEntitlementController,
    credentialsStore: PlaylistCredentialsStore,
    latestEntitlementControllerState: State<MacawEntitlementController>,
    deviceOnboardingState: MutableState<DeviceOnboardingState?>,
    playlistConfigurationsState: MutableState<List<PlaylistServerConfiguration>>,
    playlistConfigurationState: MutableState<PlaylistServerConfiguration?>,
    onboardingCompleteState: MutableState<Boolean>,
    deviceSetupLoadingState: MutableState<Boolean>,
) {
    // withContext moves the blocking backend work off the caller's dispatcher and resumes on the
    // caller's context afterwards. As a result, finishAccountAction and its state writes run back
    // on that original context.
    val result = withContext(Dispatchers.IO) {
        // The identity, token and source id are passed by name. The caller's state holders are not
        // touched until this call returns.
        restoreAccountDeviceAction(
            backendClient = backendClient,
            currentIdentity = currentIdentity,
            accountToken = accountToken,
            sourceDeviceId = sourceDeviceId,
        )
    }
    // Whether the device being restored from held premium on the account
    val sourcePremium = accountContext.devices
        .firstOrNull { device -> device.id == sourceDeviceId }
        ?.premium == true
    // The result is forwarded whether it succeeded or failed, since nothing branches on it here.
    // For example, with devices A (premium true) and B (premium false), a sourceDeviceId of "A"
    // gives showOnboarding true and "B" gives false. An id not in the list makes firstOrNull
    // return null, so the check also yields false.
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
        entitlementController = entitlementController,
        credentialsStore = credentialsStore,
        backendClient = backendClient,
        latestEntitlementControllerState = latestEntitlementControllerState,
        deviceOnboardingState = deviceOnboardingState,
        playlistConfigurationsState = playlistConfigurationsState,
        playlistConfigurationState = playlistConfigurationState,
        onboardingCompleteState = onboardingCompleteState,
        deviceSetupLoadingState = deviceSetupLoadingState,
        result = result,
        successMessage = "Your Macaw device and playlists were restored successfully.",
        showOnboarding = sourcePremium,
    )
}
