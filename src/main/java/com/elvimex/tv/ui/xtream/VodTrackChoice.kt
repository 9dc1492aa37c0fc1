/*
 * One row of a track picker; option may be null.
 */
package com.elvimex.tv.ui.xtream

internal data class VodTrackChoice(
    val key: String,
    val label: String,
    val selected: Boolean,
    val option: VodTrackOption?
)
