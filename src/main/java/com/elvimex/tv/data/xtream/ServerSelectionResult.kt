/*
 * The outcome of server selection, which carries the probe results in both cases.
 */
package com.elvimex.tv.data.xtream

sealed interface ServerSelectionResult {
    /**
     * Holds the chosen configuration, and operationId defaults to zero when not given.
     */
    data class Selected(
        val configuration: PlaylistServerConfiguration,
        val probes: List<ServerProbeResult>,
        val operationId: Long = 0,
    ) : ServerSelectionResult

    /**
     * Used when no configuration is chosen, and keeps a message beside the probes.
     */
    data class Unavailable(
        val probes: List<ServerProbeResult>,
        val message: String,
    ) : ServerSelectionResult
}
