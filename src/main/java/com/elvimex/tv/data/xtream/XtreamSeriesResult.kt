/*
 * Outcome of a series catalog load; an error may also carry a typed failure and a retained
 * catalog, both optional.
 */
package com.elvimex.tv.data.xtream

sealed interface XtreamSeriesResult {
    data class Success(val catalog: XtreamSeriesCatalog) : XtreamSeriesResult

    data class Error(
        val message: String,
        val failure: XtreamConnectionFailure? = null,
        val retainedCatalog: XtreamSeriesCatalog? = null,
    ) : XtreamSeriesResult
}
