/*
 * Immutable choice row: key, label, selected flag and an optional track option.
 */
package com.elvimex.tv.ui.xtream

private data class MovieTrackChoice(
    val key: String,
    val label: String,
    val selected: Boolean,
    val option: MovieTrackOption?
)
