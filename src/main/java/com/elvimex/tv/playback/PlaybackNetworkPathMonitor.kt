/*
 * Counts final startup timeouts per network connection and reports a failure cluster when enough
 * distinct items fail on one validated connection within the failure window. It later reports a
 * recovery if playback becomes ready on a different validated connection within the recovery
 * window. Both methods share the failure list and the open incident, and a reported recovery
 * clears both.
 */
package com.elvimex.tv.playback

import android.os.SystemClock

internal class PlaybackNetworkPathMonitor(
  private val elapsedRealtimeMs: () -> Long = SystemClock::elapsedRealtime,
  private val failureThreshold: Int = DEFAULT_FAILURE_THRESHOLD,
  private val failureWindowMs: Long = DEFAULT_FAILURE_WINDOW_MS,
  private val recoveryWindowMs: Long = DEFAULT_RECOVERY_WINDOW_MS,
) {
  private val failures = mutableListOf<Failure>()
  private var incident: Incident? = null

  fun onFinalStartupTimeout(
    itemId: Int?,
    network: PlaybackNetworkSnapshot,
  ): PlaybackNetworkPathSignal.FailureCluster? {
    // Timeouts without an item id, or on an unvalidated network, are ignored and change no state.
    if (itemId == null || !network.validated) return null

    val now = elapsedRealtimeMs()
    pruneExpired(now)
    // Keeps one entry per item and connection, so an item that is retried counts once and only its
    // timestamp is refreshed.
    failures.removeAll { it.itemId == itemId && it.connectionId == network.connectionId }
    failures.add(Failure(itemId, now, network.connectionId))

    val matchingFailures = failures.filter { it.connectionId == network.connectionId }
    val affectedItemCount = matchingFailures.map { it.itemId }.distinct().size
    // Example with the defaults: items 1, 2 and 3 timing out on one connection within five minutes
    // reach the threshold of 3, while two items do not.
    if (affectedItemCount < failureThreshold) return null

    // Don't report again while the same connection's incident is still within the failure window.
    val existing = incident
    if (
      existing != null &&
        existing.connectionId == network.connectionId &&
        now - existing.lastFailureAtMs <= failureWindowMs
    ) {
      return null
    }

    // The incident starts at the oldest retained failure on this connection, so durationMs covers
    // the whole cluster.
    val startedAt = matchingFailures.minOf { it.occurredAtMs }
    incident =
      Incident(
        startedAtMs = startedAt,
        lastFailureAtMs = now,
        connectionId = network.connectionId,
        affectedItemCount = affectedItemCount,
      )
    return PlaybackNetworkPathSignal.FailureCluster(
      affectedItemCount = affectedItemCount,
      durationMs = (now - startedAt).coerceAtLeast(0),
      transport = network.transport,
    )
  }

  fun onPlaybackReady(
    network: PlaybackNetworkSnapshot
  ): PlaybackNetworkPathSignal.RecoveredAfterNetworkChange? {
    val active = incident ?: return null
    val now = elapsedRealtimeMs()
    // An incident whose last failure is older than the recovery window is dropped without being
    // reported.
    if (now - active.lastFailureAtMs > recoveryWindowMs) {
      clear()
      return null
    }

    val previous = active.connectionId
    val current = network.connectionId
    // A recovery counts only when both handles are known and they differ, so becoming ready on the
    // same connection leaves the incident open.
    if (!network.validated || previous == null || current == null || previous == current) {
      return null
    }

    clear()
    return PlaybackNetworkPathSignal.RecoveredAfterNetworkChange(
      affectedItemCount = active.affectedItemCount,
      durationMs = (now - active.startedAtMs).coerceAtLeast(0),
      transport = network.transport,
    )
  }

  private fun pruneExpired(now: Long) {
    failures.removeAll { now - it.occurredAtMs > failureWindowMs }
    incident?.takeIf { now - it.lastFailureAtMs > recoveryWindowMs }?.let { incident = null }
  }

  private fun clear() {
    failures.clear()
    incident = null
  }

  private data class Failure(
    val itemId: Int,
    val occurredAtMs: Long,
    val connectionId: Long?,
  )

  private data class Incident(
    val startedAtMs: Long,
    val lastFailureAtMs: Long,
    val connectionId: Long?,
    val affectedItemCount: Int,
  )

  companion object {
    const val DEFAULT_FAILURE_THRESHOLD = 3
    const val DEFAULT_FAILURE_WINDOW_MS = 5 * 60_000L
    const val DEFAULT_RECOVERY_WINDOW_MS = 30 * 60_000L
  }
}
