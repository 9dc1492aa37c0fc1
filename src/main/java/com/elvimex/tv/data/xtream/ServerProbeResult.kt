/*
 * Records one server slot's probe outcome with optional latency, expiration time, failure and
 * message.
 */
package com.elvimex.tv.data.xtream

data class ServerProbeResult(
    val slot: PlaylistServerSlot,
    val health: ServerProbeHealth,
    val latencyMs: Long? = null,
    val expirationEpochSeconds: Long? = null,
    val failure: XtreamConnectionFailure? = null,
    val message: String? = null,
) {
    /**
     * Only AVAILABLE counts as healthy, so DEVICE_OFFLINE is unhealthy too.
     */
    val isHealthy: Boolean get() = health == ServerProbeHealth.AVAILABLE
}
