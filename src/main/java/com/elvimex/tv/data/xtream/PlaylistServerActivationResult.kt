package com.elvimex.tv.data.xtream

/** Outcome of activating a playlist server. */
sealed interface PlaylistServerActivationResult {
    /**
     * Holds the session from a successful activation.
     */
    data class Success(val session: XtreamSession) : PlaylistServerActivationResult
    data class Error(val message: String) : PlaylistServerActivationResult
}
