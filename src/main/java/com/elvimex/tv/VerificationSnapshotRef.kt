/*
 * Wraps the two state holders as a callable object so refreshIfDue can pull a fresh verification
 * snapshot whenever it needs one.
 */
package com.elvimex.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.elvimex.tv.data.backend.MacawDeviceIdentity
import com.elvimex.tv.entitlement.MacawEntitlementController
import com.elvimex.tv.entitlement.VerificationSnapshot

// Function-typed bridge to [verificationSnapshot], handed to
// [EntitlementRenewal.refreshIfDue] as its `() -> VerificationSnapshot` argument.
internal class VerificationSnapshotRef(
    private val deviceIdentity: MutableState<MacawDeviceIdentity?>,
    private val latestEntitlementController: State<MacawEntitlementController>,
) : () -> VerificationSnapshot {
    /**
     * Each call rebuilds the snapshot from both states' current values, so later identity or
     * controller changes are seen.
     */
    override fun invoke(): VerificationSnapshot =
        verificationSnapshot(deviceIdentity, latestEntitlementController)
}
