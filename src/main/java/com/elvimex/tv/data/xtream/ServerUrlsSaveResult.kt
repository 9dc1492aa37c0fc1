/*
 * The outcome of saveServerUrlEdits: either the saved configuration with an optional session, or a
 * message.
 */
package com.elvimex.tv.data.xtream

sealed interface ServerUrlsSaveResult {
    data class Success(
        val configuration: PlaylistServerConfiguration,
        val session: XtreamSession? = null,
    ) : ServerUrlsSaveResult

    data class Error(val message: String) : ServerUrlsSaveResult
}
