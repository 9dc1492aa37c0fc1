/*
 * One device listed for an account; name and lastSeenAt may be null.
 */
package com.elvimex.tv.data.backend

data class AccountDeviceSummary(
    val id: String,
    val deviceId: String,
    val name: String?,
    val platform: String,
    val tier: String,
    val premium: Boolean,
    val lastSeenAt: String?,
)
