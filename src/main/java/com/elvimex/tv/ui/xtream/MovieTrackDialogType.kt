/*
 * Private enum naming two dialog kinds, AUDIO and SUBTITLES.
 */
package com.elvimex.tv.ui.xtream

private enum class MovieTrackDialogType {
    AUDIO,
    SUBTITLES
}
