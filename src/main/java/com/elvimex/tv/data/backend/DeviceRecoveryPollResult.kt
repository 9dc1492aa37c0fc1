/*
 * Holds the state of one recovery poll: Pending, Complete with new credentials, or Error, whose
 * terminal flag means stop polling.
 */
package com.elvimex.tv.data.backend

sealed interface DeviceRecoveryPollResult {
    data class Complete(val identity: MacawDeviceIdentity) : DeviceRecoveryPollResult
    data class Error(val message: String, val terminal: Boolean = false) : DeviceRecoveryPollResult
    data object Pending : DeviceRecoveryPollResult
}
