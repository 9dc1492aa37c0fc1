/*
 * Pairs a focus target with a sequence number; equality covers both fields.
 */
package com.elvimex.tv.ui.xtream

internal data class GuideFocusCommand(
  val sequence: Int,
  val target: GuideFocusTarget,
)
