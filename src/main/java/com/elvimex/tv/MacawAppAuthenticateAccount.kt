/*
 * Signs in to a general account, or creates one, and then loads that account's context for the
 * current device. The two backend calls run one after the other on the IO dispatcher, and the
 * second is reached only when the first yields an access token. Results go into shared Compose
 * state: on full success, the token and context; otherwise, a message marked as either an error or
 * information.
 */
package com.elvimex.tv

import androidx.compose.runtime.MutableState

import com.elvimex.tv.data.backend.AccountAuthenticationResult
import com.elvimex.tv.data.backend.AccountDeviceContext
import com.elvimex.tv.data.backend.AccountDeviceContextResult
import com.elvimex.tv.data.backend.MacawBackendClient
import com.elvimex.tv.data.backend.MacawDeviceIdentity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun signInGeneralAccount(
    backendClient: MacawBackendClient,
    email: String,
    password: String,
    createAccount: Boolean,
    current: MacawDeviceIdentity,
    generalAccountTokenState: MutableState<String?>,
    generalAccountContextState: MutableState<AccountDeviceContext?>,
    deviceSetupMessageState: MutableState<String?>,
    deviceSetupMessageIsErrorState: MutableState<Boolean>,
    deviceSetupLoadingState: MutableState<Boolean>
) {
    val authentication = withContext(Dispatchers.IO) {
        backendClient.authenticateAccount(email, password, createAccount)
    }
    // The authentication result has three possible outcomes, and each one is handled here.
    when (authentication) {
        is AccountAuthenticationResult.Authenticated -> {
            val result = withContext(Dispatchers.IO) {
                backendClient.loadAccountDeviceContext(current, authentication.accessToken)
            }
            when (result) {
                is AccountDeviceContextResult.Success -> {
                    // The token and context are stored together only when both calls succeed. If
                    // loading the context fails, the new access token is discarded and only the
                    // error message is shown.
                    generalAccountTokenState.value = authentication.accessToken
                    generalAccountContextState.value = result.context
                    deviceSetupMessageState.value = null
                    deviceSetupMessageIsErrorState.value = false
                }
                is AccountDeviceContextResult.Error -> {
                    deviceSetupMessageState.value = result.message
                    deviceSetupMessageIsErrorState.value = true
                }
            }
        }
        is AccountAuthenticationResult.ConfirmationRequired -> {
            // A confirmation request is shown as a non-error message, which keeps it distinct from
            // a failure in the UI.
            deviceSetupMessageState.value = authentication.message
            deviceSetupMessageIsErrorState.value = false
        }
        is AccountAuthenticationResult.Error -> {
            deviceSetupMessageState.value = authentication.message
            deviceSetupMessageIsErrorState.value = true
        }
    }
    // The loading flag is cleared after whichever branch ran, but only when neither backend call
    // has thrown.
    deviceSetupLoadingState.value = false
}
