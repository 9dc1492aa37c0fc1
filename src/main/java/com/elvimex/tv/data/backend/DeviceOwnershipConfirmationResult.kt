/*
 * Outcome of confirming device ownership: a Success carries the masked email and an entitlement,
 * while an Error carries only a message.
 */
package com.elvimex.tv.data.backend

import com.elvimex.tv.entitlement.ServerMacawEntitlement

sealed interface DeviceOwnershipConfirmationResult {
    data class Success(
        val maskedEmail: String,
        val entitlement: ServerMacawEntitlement,
    ) : DeviceOwnershipConfirmationResult

    data class Error(val message: String) : DeviceOwnershipConfirmationResult
}
