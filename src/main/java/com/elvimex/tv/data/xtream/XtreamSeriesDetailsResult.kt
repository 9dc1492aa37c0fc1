/*
 * Outcome of loading one series' details: either the assembled details or an error message.
 */
package com.elvimex.tv.data.xtream

sealed interface XtreamSeriesDetailsResult {
    data class Success(
        val details: XtreamSeriesDetails,
    ) : XtreamSeriesDetailsResult

    data class Error(
        val message: String,
    ) : XtreamSeriesDetailsResult
}
