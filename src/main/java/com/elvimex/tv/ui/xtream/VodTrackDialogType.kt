/*
 * Chooses whether a VOD track dialog lists audio or subtitles.
 */
package com.elvimex.tv.ui.xtream

internal enum class VodTrackDialogType {
    AUDIO,
    SUBTITLES
}
