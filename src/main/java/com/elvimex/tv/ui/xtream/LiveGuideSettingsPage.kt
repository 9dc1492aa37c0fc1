/*
 * Four settings pages for the live guide, with MAIN among them.
 */
package com.elvimex.tv.ui.xtream

internal enum class LiveGuideSettingsPage {
    MAIN,
    CHANNEL_INFORMATION,
    CHANNEL_PREVIEW,
    GUIDE_LAYOUT
}
