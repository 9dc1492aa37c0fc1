/*
 * Points the preview at a channel, optionally one program; program defaults to null.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamChannel
import com.elvimex.tv.data.xtream.XtreamProgram

internal data class GuidePreviewFocus(
  val channel: XtreamChannel,
  val program: XtreamProgram? = null,
)
