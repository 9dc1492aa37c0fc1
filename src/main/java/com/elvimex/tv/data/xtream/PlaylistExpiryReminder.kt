/*
 * Decides whether an Xtream account's expiry warrants a status check by comparing calendar days in
 * the device's default time zone. An expiry that has already passed always triggers a check, as
 * does one within the next three calendar days.
 */
package com.elvimex.tv.data.xtream

import java.util.Calendar

/**
 * Requests account-status verification only when the account has expired or
 * expires within the next few calendar days.
 */
class PlaylistExpiryReminder {
    /**
     * A null or non-positive expiry never triggers a check.
     */
    fun shouldVerify(
        expirationEpochSeconds: Long?,
        nowEpochSeconds: Long = System.currentTimeMillis() / 1_000L,
    ): Boolean = expirationEpochSeconds != null &&
        expirationEpochSeconds > 0L &&
        (expirationEpochSeconds <= nowEpochSeconds || daysRemaining(expirationEpochSeconds, nowEpochSeconds) != null)

    fun daysRemaining(
        expirationEpochSeconds: Long?,
        nowEpochSeconds: Long = System.currentTimeMillis() / 1_000L,
    ): Int? {
        if (expirationEpochSeconds == null || expirationEpochSeconds <= nowEpochSeconds) return null
        val expires = Calendar.getInstance().apply {
            timeInMillis = expirationEpochSeconds * 1000L
        }
        val today = Calendar.getInstance().apply {
            timeInMillis = nowEpochSeconds * 1000L
        }
        // Steps today forward up to three days, returning the offset at which the dates match. For
        // example, with now at 23:00 and expiry at 01:00 the next day, the result is 1. An expiry
        // four or more days ahead gives null.
        repeat(4) { index ->
            if (
                today.get(Calendar.YEAR) == expires.get(Calendar.YEAR) &&
                today.get(Calendar.DAY_OF_YEAR) == expires.get(Calendar.DAY_OF_YEAR)
            ) return index
            today.add(Calendar.DAY_OF_YEAR, 1)
        }
        return null
    }
}
