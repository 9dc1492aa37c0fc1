package com.elvimex.tv

import com.elvimex.tv.data.backend.AccountAuthenticationResult
import com.elvimex.tv.data.backend.DeviceOwnershipConfirmationResult
import com.elvimex.tv.data.backend.MacawBackendClient
import com.elvimex.tv.data.backend.MacawDeviceIdentity

internal class DeviceConfirmationCall(
    private val backendClient: MacawBackendClient,
    private val current: MacawDeviceIdentity,
    private val authentication: AccountAuthenticationResult,
) {
    /**
     * Precondition: authentication must be AccountAuthenticationResult.Authenticated. Any other
     * result fails the cast with ClassCastException before the claim request is made.
     */
    suspend operator fun invoke(): DeviceOwnershipConfirmationResult =
        backendClient.claimActivationWithAccount(
            deviceIdentity = current,
            accessToken = (authentication as AccountAuthenticationResult.Authenticated).accessToken,
        )
}
