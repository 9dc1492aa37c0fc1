/*
 * Turns a recoverable playback failure into a request to the selector for a different server slot,
 * excluding the active one. The cheap guards run without locking. The mutex serializes the
 * cooldown check and timestamp update, so concurrent failures within one window trigger at most
 * one selection.
 */
package com.elvimex.tv.data.xtream

import android.os.SystemClock
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PlaylistServerFailoverCoordinator(
    private val selector: PlaylistServerSelector,
    private val elapsedRealtimeMs: () -> Long = { SystemClock.elapsedRealtime() },
    private val cooldownMs: Long = DEFAULT_COOLDOWN_MS,
) {
    private val mutex = Mutex()
    private var lastAttemptAtMs: Long? = null

    suspend fun recover(
        configuration: PlaylistServerConfiguration,
        technicalCode: String,
        deviceNetworkAvailable: Boolean,
    ): ServerSelectionResult? {
        if (!configuration.automaticServerSelectionEnabled || configuration.configuredServerSlots.size < 2) return null
        if (!isRecoverablePlaybackFailure(technicalCode)) return null
        return mutex.withLock {
            val now = elapsedRealtimeMs()
            val lastAttempt = lastAttemptAtMs
            // Skip recovery while the previous attempt is still within the cooldown window.
            if (lastAttempt != null && now - lastAttempt < cooldownMs) return null
            // Recorded before selecting, so the cooldown starts whatever select returns; with
            // 30000 ms, a failure at 10000 blocks attempts until 40000.
            lastAttemptAtMs = now
            selector.select(
                configuration = configuration,
                deviceNetworkAvailable = deviceNetworkAvailable,
                excludedSlots = setOf(configuration.activeSlot),
            )
        }
    }

    companion object {
        const val DEFAULT_COOLDOWN_MS = 30_000L

        fun isRecoverablePlaybackFailure(technicalCode: String): Boolean {
            // Uppercased so matching ignores case; the first two codes must match whole, while the
            // IO codes may appear anywhere within the string.
            val code = technicalCode.uppercase()
            return code == "STARTUP_TIMEOUT" ||
                code == "API_SERVER_UNREACHABLE" ||
                code.contains("IO_NETWORK_CONNECTION_FAILED") ||
                code.contains("IO_NETWORK_CONNECTION_TIMEOUT") ||
                code.contains("IO_BAD_HTTP_STATUS")
        }
    }
}
