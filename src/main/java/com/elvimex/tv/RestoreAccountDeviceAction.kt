package com.elvimex.tv

import com.elvimex.tv.data.backend.AccountDeviceActionResult
import com.elvimex.tv.data.backend.MacawBackendClient
import com.elvimex.tv.data.backend.MacawDeviceIdentity

// Asks the backend to restore the given source device onto the current identity.
internal suspend fun restoreAccountDeviceAction(
    backendClient: MacawBackendClient,
    currentIdentity: MacawDeviceIdentity,
    accountToken: String,
    sourceDeviceId: String
): AccountDeviceActionResult = backendClient.restoreAccountDevice(
    identity = currentIdentity,
    accountAccessToken = accountToken,
    sourceDeviceId = sourceDeviceId
)
