/*
 * Outcome of loading a catch-up schedule: programs on success, or an error message.
 */
package com.elvimex.tv.data.xtream

sealed interface XtreamCatchupResult {
    data class Success(val programs: List<XtreamCatchupProgram>) : XtreamCatchupResult
    data class Error(val message: String) : XtreamCatchupResult
}
