/*
 * Builds user-facing error text for playback and catalog failures. Three known technical codes get
 * fixed wording, matched ignoring case. Any other code is shown in parentheses, with a
 * playlist-refresh hint when the failover coordinator calls it recoverable. Catalog messages get
 * the same hint only for SERVER_UNREACHABLE.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.PlaylistServerFailoverCoordinator
import com.elvimex.tv.data.xtream.XtreamConnectionFailure

internal fun playbackFailureMessage(subject: String, technicalCode: String): String = when {
    technicalCode.equals("STARTUP_TIMEOUT", ignoreCase = true) ->
        "$subject took too long to start. Select Retry to try again."
    technicalCode.equals("NETWORK_UNAVAILABLE", ignoreCase = true) ->
        "Macaw could not find a working internet connection. Check your network and select Retry."
    technicalCode.equals("PROVIDER_BUSY", ignoreCase = true) ->
        "The provider is busy. Please wait a moment, then select Retry."
    else -> "$subject could not be played ($technicalCode)." +
        if (PlaylistServerFailoverCoordinator.isRecoverablePlaybackFailure(technicalCode))
            " Please refresh your playlist to check for an available server." else ""
}

/**
 * A null failure or any other failure returns the message unchanged.
 */
internal fun catalogFailureMessage(
    message: String,
    failure: XtreamConnectionFailure?
): String = if (failure == XtreamConnectionFailure.SERVER_UNREACHABLE) {
    "$message Please refresh your playlist to check for an available server."
} else {
    message
}
