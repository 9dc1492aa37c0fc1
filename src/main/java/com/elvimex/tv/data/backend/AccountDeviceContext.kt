/*
 * Account email with its devices and license seats; availableSeats filters seats on each read.
 */
package com.elvimex.tv.data.backend

data class AccountDeviceContext(
    val email: String,
    val devices: List<AccountDeviceSummary>,
    val seats: List<AccountLicenseSeatSummary>,
) {
    val availableSeats: List<AccountLicenseSeatSummary>
        get() = seats.filter { it.available }
}
