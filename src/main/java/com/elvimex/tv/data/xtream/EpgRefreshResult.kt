/*
 * Outcomes of an EPG refresh; both variants carry the refresh status, and Error also carries a
 * message.
 */
package com.elvimex.tv.data.xtream

sealed interface EpgRefreshResult {
    data class Success(val status: EpgRefreshStatus) : EpgRefreshResult
    data class Error(
        val message: String,
        val status: EpgRefreshStatus,
    ) : EpgRefreshResult
}
