/*
 * Represents the outcome of loading as either a ready XtreamSession or an error with optional
 * detail.
 */
package com.elvimex.tv.data.xtream

sealed interface XtreamLoadResult {
    data class Success(val session: XtreamSession) : XtreamLoadResult
    /**
     * Only message is required; failure and catalogComponent default to null when not supplied.
     */
    data class Error(
        val message: String,
        val failure: XtreamConnectionFailure? = null,
        val catalogComponent: CatalogComponent? = null,
    ) : XtreamLoadResult
}
