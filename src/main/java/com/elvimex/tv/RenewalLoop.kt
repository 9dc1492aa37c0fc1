/*
 * Polls forever, handing refreshIfDue a snapshot provider, a started-lifecycle check, a bootstrap
 * action and a success handler; whether a refresh actually happens is decided inside refreshIfDue.
 * The loop has no exit of its own and stops only when its coroutine is cancelled during the delay.
 */
package com.elvimex.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import com.elvimex.tv.data.backend.DeviceBootstrapResult
import com.elvimex.tv.data.backend.MacawBackendClient
import com.elvimex.tv.data.backend.MacawDeviceIdentity
import com.elvimex.tv.data.backend.MacawDeviceIdentityStore
import com.elvimex.tv.entitlement.EntitlementRenewal
import com.elvimex.tv.entitlement.MacawEntitlementController
import kotlinx.coroutines.delay

// Wakes once a minute and, unless device setup is still loading, drives
// [EntitlementRenewal.refreshIfDue]. A successful bootstrap updates
// [deviceIdentity] (persisting it only when it changed) and applies the
// server entitlement.
internal suspend fun renewalLoop(
    renewal: EntitlementRenewal,
    deviceSetupLoading: MutableState<Boolean>,
    deviceIdentity: MutableState<MacawDeviceIdentity?>,
    latestEntitlementController: State<MacawEntitlementController>,
    lifecycle: Lifecycle,
    backendClient: MacawBackendClient,
    deviceIdentityStore: MacawDeviceIdentityStore,
) {
    while (true) {
        if (!deviceSetupLoading.value) {
            renewal.refreshIfDue(
                VerificationSnapshotRef(deviceIdentity, latestEntitlementController),
                { lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) },
                { bootstrapIfIdentified(deviceIdentity, backendClient) },
                { result: DeviceBootstrapResult.Success ->
                    if (result.identity != currentDeviceIdentity(deviceIdentity)) {
                        // Saving runs before the state is updated, because after setDeviceIdentity
                        // the comparison above would always match.
                        deviceIdentityStore.saveRegistration(result.identity)
                    }
                    // The in-memory identity is set on every success, even when unchanged.
                    setDeviceIdentity(deviceIdentity, result.identity)
                    // Reads the controller's value at call time, so whichever controller is
                    // current now receives the entitlement.
                    latestEntitlementController.value.applyServerEntitlement(result.entitlement)
                },
            )
        }
        // Waits 60_000 ms (one minute) after every pass, including skipped ones, so the end of
        // setup is noticed up to a minute late.
        delay(60_000)
    }
}
