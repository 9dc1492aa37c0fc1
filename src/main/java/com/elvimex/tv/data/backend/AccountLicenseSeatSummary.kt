/*
 * A license seat, its availability, type and nullable assigned device id.
 */
package com.elvimex.tv.data.backend

data class AccountLicenseSeatSummary(
    val id: String,
    val available: Boolean,
    val licenseType: String,
    val assignedDeviceId: String?,
)
