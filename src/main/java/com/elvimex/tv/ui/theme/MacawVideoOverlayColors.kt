/*
 * Groups the five colors of panels drawn over video playback.
 */
package com.elvimex.tv.ui.theme

import androidx.compose.ui.graphics.Color

data class MacawVideoOverlayColors(
    val surface: Color,
    val alternateSurface: Color,
    val border: Color,
    val text: Color,
    val secondaryText: Color,
)
