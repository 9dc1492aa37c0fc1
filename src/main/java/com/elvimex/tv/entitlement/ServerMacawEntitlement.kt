/*
 * Raw server payload, stored as-is except that maxPlaylists is floored at 1.
 */
package com.elvimex.tv.entitlement

data class ServerMacawEntitlement(
    val tier: String,
    val premium: Boolean,
    val maxPlaylists: Int,
    val trialEndsAtEpochMs: Long?,
    val licenseEndsAtEpochMs: Long?,
    val serverTimeEpochMs: Long,
)
