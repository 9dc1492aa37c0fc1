/*
 * Whether the playlist editor adds a new playlist or updates one.
 */
package com.elvimex.tv.ui.xtream

internal enum class PlaylistEditorMode {
    ADD,
    UPDATE
}
