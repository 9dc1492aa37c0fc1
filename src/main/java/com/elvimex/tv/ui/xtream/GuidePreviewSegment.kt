/*
 * Holds a minute count with a program number, compared by value.
 */
package com.elvimex.tv.ui.xtream

internal data class GuidePreviewSegment(
  val minutes: Int,
  val programNumber: Int,
)
