/*
 * Wraps either an AccountDeviceContext on success or an error message.
 */
package com.elvimex.tv.data.backend

sealed interface AccountDeviceContextResult {
    data class Success(
        val context: AccountDeviceContext,
    ) : AccountDeviceContextResult

    data class Error(
        val message: String,
    ) : AccountDeviceContextResult
}
