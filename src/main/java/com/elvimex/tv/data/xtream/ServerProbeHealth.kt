/*
 * Probe outcomes, which tell an unreachable server apart from a device that is offline.
 */
package com.elvimex.tv.data.xtream

enum class ServerProbeHealth {
    AVAILABLE,
    UNAVAILABLE,
    DEVICE_OFFLINE,
}
