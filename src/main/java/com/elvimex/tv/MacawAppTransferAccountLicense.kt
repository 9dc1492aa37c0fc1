/*
 * Moves the premium license from another device on the account to this one. The backend
 * transferAccountLicense call runs on the IO dispatcher. Its result is handed to
 * finishAccountAction along with every state holder and store, unchanged. Unlike the restore path,
 * this function reads no account context and always requests onboarding. The source device's
 * premium status is therefore never checked here.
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
 * Takes the same parameters as restoreAccountDevices except accountContext. Each one passes
 * straight through to the backend call or to finishAccountAction.
 */
internal suspend fun transferAccountLicense(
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
    // withContext keeps the network call off the caller's dispatcher and resumes on the caller's
    // context once the backend call returns.
    val result = withContext(Dispatchers.IO) {
        // The caller's accountToken is sent as accountAccessToken, and currentIdentity is sent as
        // identity.
        backendClient.transferAccountLicense(
            identity = currentIdentity,
            accountAccessToken = accountToken,
            sourceDeviceId = sourceDeviceId,
        )
    }
    // The result is forwarded whether it succeeded or failed, with no branching here.
    // showOnboarding is the constant true, so every completed transfer hands finishAccountAction
    // the same onboarding request.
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
        successMessage = "Premium and playlists were transferred. The previous device will continue in Macaw Free.",
        showOnboarding = true,
    )
}
