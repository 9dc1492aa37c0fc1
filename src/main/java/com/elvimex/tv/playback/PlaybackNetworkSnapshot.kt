/*
 * Connection handle, transport label and validation state captured at one moment.
 */
package com.elvimex.tv.playback

internal data class PlaybackNetworkSnapshot(
  val connectionId: Long?,
  val transport: String,
  val validated: Boolean,
)
