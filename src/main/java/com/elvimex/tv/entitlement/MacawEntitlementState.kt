/*
 * Immutable snapshot produced by the repository. Its derived properties read trial status,
 * remaining trial days and the premium button label from the stored fields against the fixed
 * nowEpochMs, so a given snapshot always gives the same answers.
 */
package com.elvimex.tv.entitlement

import kotlin.math.ceil

data class MacawEntitlementState(
    val tier: MacawTier = MacawTier.FREE,
    val serverTier: String = "unknown",
    val licenseActive: Boolean = false,
    val trialEndsAtEpochMs: Long? = null,
    val licenseEndsAtEpochMs: Long? = null,
    val maxPlaylists: Int = 1,
    val nowEpochMs: Long = System.currentTimeMillis(),
    val verifiedByBackend: Boolean = false,
    val verificationAgeMs: Long = 0L,
    val verificationRevision: Long = 0L,
) {
    val premiumEnabled: Boolean
        get() = tier == MacawTier.PREMIUM

    val trialActive: Boolean
        get() = serverTier == "trial" && trialEndsAtEpochMs?.let { nowEpochMs < it } == true

    val trialStarted: Boolean
        get() = trialEndsAtEpochMs != null

    val trialDaysRemaining: Int
        get() = trialEndsAtEpochMs?.let {
            val msRemaining = (it - nowEpochMs).coerceAtLeast(0L)
            // Any partial day rounds up: 1 ms left gives 1, 86,400,001 ms gives 2. An expired or
            // absent trial gives 0.
            ceil(msRemaining.toDouble() / DAY_MS).toInt()
        } ?: 0

    val premiumActionLabel: String
        get() = when {
            licenseActive -> "PREMIUM ACTIVE"
            trialActive -> "MACAW TRIAL"
            serverTier == "not_started" -> "TRY MACAW PREMIUM"
            else -> "ACTIVATE PREMIUM"
        }

    private companion object {
        const val DAY_MS = 86_400_000L
    }
}
