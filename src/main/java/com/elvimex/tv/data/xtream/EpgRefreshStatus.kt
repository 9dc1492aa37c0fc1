/*
 * Snapshot of EPG refresh bookkeeping: nullable timestamps and error, plus counts that start at
 * zero.
 */
package com.elvimex.tv.data.xtream

data class EpgRefreshStatus(
    val lastSuccessfulRefreshAt: Long? = null,
    val lastAttemptAt: Long? = null,
    val lastError: String? = null,
    val matchedChannelCount: Int = 0,
    val programCount: Int = 0,
)
