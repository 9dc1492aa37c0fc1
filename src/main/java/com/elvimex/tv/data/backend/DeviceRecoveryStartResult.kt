/*
 * Holds a new recovery pairing session with the code, the polling secret and the expiry, or an
 * error message if none was opened.
 */
package com.elvimex.tv.data.backend

sealed interface DeviceRecoveryStartResult {
    data class Success(
        val pairingId: String,
        val pairingCode: String,
        val pollingSecret: String,
        val expiresAtEpochMs: Long,
    ) : DeviceRecoveryStartResult

    data class Error(val message: String) : DeviceRecoveryStartResult
}
