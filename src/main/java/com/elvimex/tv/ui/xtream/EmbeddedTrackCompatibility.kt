/*
 * Plain result holding track counts and unsupported audio format labels.
 */
package com.elvimex.tv.ui.xtream

data class EmbeddedTrackCompatibility(
    val embeddedCount: Int,
    val selectableCount: Int,
    val unsupportedFormats: List<String>,
)
