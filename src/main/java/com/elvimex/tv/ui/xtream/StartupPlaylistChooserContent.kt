package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.Composable

/**
 * Every caller receives the same lambda instance for empty content.
 */
internal object StartupPlaylistChooserContent {
    // Placeholder content that renders nothing.
    internal val emptyContent: @Composable () -> Unit = {}
}
