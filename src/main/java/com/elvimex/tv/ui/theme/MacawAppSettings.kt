/*
 * Holds the app's display and guide options as one immutable value, and its defaults describe the
 * state before anything is saved.
 */
package com.elvimex.tv.ui.theme

/**
 * The Boolean defaults here must match the fallbacks passed to getBoolean in the repository's
 * load.
 */
data class MacawAppSettings(
    val language: MacawLanguage = MacawLanguage.ENGLISH,
    val theme: MacawThemeChoice = MacawThemeChoice.CLASSIC,
    val colorfulEpgEnabled: Boolean = true,
    val currentTimeLineEnabled: Boolean = true,
    val epgTimelineWidth: EpgTimelineWidth = EpgTimelineWidth.TWO_HOURS,
    val guideRowSize: GuideRowSize = GuideRowSize.STANDARD,
    val showChannelLogos: Boolean = true,
    val showChannelNumbers: Boolean = false,
    val showFavoriteButtons: Boolean = true,
    val showReorderButtons: Boolean = true,
    val channelPreviewMode: ChannelPreviewMode = ChannelPreviewMode.ON_OK,
)
