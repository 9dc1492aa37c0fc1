/*
 * Confirms device ownership by claiming the device's activation with the access token from an
 * earlier account authentication, wrapping that backend call in an invocable object.
 */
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
     * The authentication must be the Authenticated subtype: any other result makes this cast throw
     * ClassCastException before the backend is reached.
     */
    suspend operator fun invoke(): DeviceOwnershipConfirmationResult =
        backendClient.claimActivationWithAccount(
            identity = current,
            accountAccessToken = (authentication as AccountAuthenticationResult.Authenticated).accessToken,
        )
}

/**
 * Claims the device's licence for the signed-in account; the three-argument form of the
 * ownership confirmation.
 */
internal suspend fun confirmDeviceOwnership(
    backendClient: MacawBackendClient,
    identity: MacawDeviceIdentity,
    authenticated: AccountAuthenticationResult,
): DeviceOwnershipConfirmationResult = DeviceConfirmationCall(backendClient, identity, authenticated)()
