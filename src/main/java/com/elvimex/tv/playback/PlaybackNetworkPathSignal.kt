/*
 * Result types from the monitor: a failure cluster when timeouts cross the threshold, or a
 * recovery after a change of connection. Each carries the item count, the duration and the
 * transport.
 */
package com.elvimex.tv.playback

internal sealed interface PlaybackNetworkPathSignal {
  val affectedItemCount: Int
  val durationMs: Long
  val transport: String

  data class FailureCluster(
    override val affectedItemCount: Int,
    override val durationMs: Long,
    override val transport: String,
  ) : PlaybackNetworkPathSignal

  data class RecoveredAfterNetworkChange(
    override val affectedItemCount: Int,
    override val durationMs: Long,
    override val transport: String,
  ) : PlaybackNetworkPathSignal
}
