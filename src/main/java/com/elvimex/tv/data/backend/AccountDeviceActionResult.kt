/*
 * Result of an account device action: success with optional identity, or error message.
 */
package com.elvimex.tv.data.backend

sealed interface AccountDeviceActionResult {
    data class Success(
        val identity: MacawDeviceIdentity? = null,
    ) : AccountDeviceActionResult

    data class Error(
        val message: String,
    ) : AccountDeviceActionResult
}
