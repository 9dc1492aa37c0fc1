/*
 * Models a connection test outcome: success with an optional expiration time, or a categorized
 * failure with a message.
 */
package com.elvimex.tv.data.xtream

sealed interface XtreamConnectionTestResult {
    data class Success(val expirationEpochSeconds: Long?) : XtreamConnectionTestResult
    data class Error(
        val failure: XtreamConnectionFailure,
        val message: String,
    ) : XtreamConnectionTestResult
}
