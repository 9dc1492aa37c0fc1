/*
 * Identifies one track by its group and index there, with label and selection.
 */
package com.elvimex.tv.ui.xtream

import androidx.media3.common.Tracks

internal data class VodTrackOption(
    val key: String,
    val label: String,
    val type: Int,
    val group: Tracks.Group,
    val trackIndex: Int,
    val selected: Boolean
)
