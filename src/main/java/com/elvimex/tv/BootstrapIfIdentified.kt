package com.elvimex.tv

import androidx.compose.runtime.MutableState
import com.elvimex.tv.data.backend.DeviceBootstrapResult
import com.elvimex.tv.data.backend.MacawBackendClient
import com.elvimex.tv.data.backend.MacawDeviceIdentity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Bootstraps the current device on the IO dispatcher; null when there is no
// identity yet or the bootstrap did not succeed.
internal suspend fun bootstrapIfIdentified(
    deviceIdentity: MutableState<MacawDeviceIdentity?>,
    backendClient: MacawBackendClient,
): DeviceBootstrapResult.Success? {
    // With no identity yet, returns null without contacting the backend.
    val identity = currentDeviceIdentity(deviceIdentity) ?: return null
    return withContext(Dispatchers.IO) {
        // Any bootstrap result other than Success becomes null.
        backendClient.bootstrap(identity, false) as? DeviceBootstrapResult.Success
    }
}
