/*
 * Device onboarding state, stored as a string that is matched against the companion constants; the
 * defaults describe an active device with no activation or ownership options.
 */
package com.elvimex.tv.data.backend

data class DeviceOnboardingState(
    val state: String = STATE_ACTIVE,
    val activationId: String? = null,
    val activationChannel: String? = null,
    val maskedProposedEmail: String? = null,
    val canConfirmProposedOwner: Boolean = false,
    val canUseDifferentEmail: Boolean = false
) {
    /**
     * True only for the two ownership states; any other string gives false.
     */
    val requiresOwnershipAction: Boolean
        get() = state == STATE_OWNERSHIP_CONFIRMATION_REQUIRED ||
                state == STATE_OWNERSHIP_ACCOUNT_REQUIRED

    companion object {
        const val STATE_ACTIVE = "active"
        const val STATE_OWNERSHIP_ACCOUNT_REQUIRED = "ownership_account_required"
        const val STATE_OWNERSHIP_CONFIRMATION_REQUIRED = "ownership_confirmation_required"
    }
}
