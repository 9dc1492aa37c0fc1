package com.elvimex.tv.data.xtream

/**
 * Manually triggers a full EPG refresh for the given channels, returning
 * an [EpgRefreshResult.Error] with the current status when there are no
 * channels to match against.
 */
suspend fun XtreamEpgRepository.refreshNow(
    channels: List<XtreamChannel>,
    credentials: XtreamCredentials,
): EpgRefreshResult {
    // No refresh is attempted for an empty list; the error still carries the current stored
    // status.
    if (channels.isEmpty()) {
        return EpgRefreshResult.Error(
            message = "No playlist channels are available for matching.",
            status = status(credentials),
        )
    }
    return performFullRefresh(credentials, channels)
}
