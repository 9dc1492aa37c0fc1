/*
 * Holds the outcome of device registration: the registered identity, or a user-facing error
 * message.
 */
package com.elvimex.tv.data.backend

sealed interface DeviceRegistrationResult {
    data class Success(val identity: MacawDeviceIdentity) : DeviceRegistrationResult
    data class Error(val message: String) : DeviceRegistrationResult
}
