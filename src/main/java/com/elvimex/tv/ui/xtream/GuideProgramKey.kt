/*
 * Identifies a program by its channel id together with its program id.
 */
package com.elvimex.tv.ui.xtream

internal data class GuideProgramKey(
  val channelId: Int,
  val programId: String,
)
