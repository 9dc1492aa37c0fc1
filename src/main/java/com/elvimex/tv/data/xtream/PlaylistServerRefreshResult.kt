/*
 * Models a server refresh outcome: success carries the session, configuration, per-catalog refresh
 * flags and warnings, and error carries a message; both keep any probe results.
 */
package com.elvimex.tv.data.xtream

sealed interface PlaylistServerRefreshResult {
    data class Success(
        val session: XtreamSession,
        val configuration: PlaylistServerConfiguration,
        val probes: List<ServerProbeResult> = emptyList(),
        val moviesRefreshed: Boolean = true,
        val seriesRefreshed: Boolean = true,
        val warnings: List<String> = emptyList(),
    ) : PlaylistServerRefreshResult

    data class Error(
        val message: String,
        val probes: List<ServerProbeResult> = emptyList(),
    ) : PlaylistServerRefreshResult
}
