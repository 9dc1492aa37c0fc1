/*
 * Pairs a Media3 track group and track index with a label, key, type and selection flag.
 */
package com.elvimex.tv.ui.xtream

import androidx.media3.common.Tracks

internal data class MovieTrackOption(
    val key: String,
    val label: String,
    val type: Int,
    val group: Tracks.Group,
    val trackIndex: Int,
    val selected: Boolean
)
