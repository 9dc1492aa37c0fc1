/*
 * Editor result holding the server configuration, an optional PIN and a PIN-changed flag.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.PlaylistServerConfiguration

internal data class PlaylistEditorSubmission(
    val configuration: PlaylistServerConfiguration,
    val pin: String?,
    val pinChanged: Boolean
)
