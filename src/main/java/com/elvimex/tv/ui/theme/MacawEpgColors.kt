/*
 * Holds four colors that MacawColors exposes through its epg-prefixed getters.
 */
package com.elvimex.tv.ui.theme

import androidx.compose.ui.graphics.Color

data class MacawEpgColors(
    val surface: Color,
    val alternateSurface: Color,
    val primaryText: Color,
    val secondaryText: Color
)
