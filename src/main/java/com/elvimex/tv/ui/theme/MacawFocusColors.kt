/*
 * Holds four focus colors, of which MacawColors exposes only ring and content directly.
 */
package com.elvimex.tv.ui.theme

import androidx.compose.ui.graphics.Color

data class MacawFocusColors(
    val ring: Color,
    val content: Color,
    val surface: Color,
    val surfaceContent: Color
)
