/*
 * Target index for a focus move, with an optional page start index.
 */
package com.elvimex.tv.ui.xtream

internal data class PageFocusMove(
    val targetIndex: Int,
    val pageStartIndex: Int?
)
