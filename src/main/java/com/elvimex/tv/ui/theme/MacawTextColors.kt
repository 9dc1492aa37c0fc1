/*
 * Groups a palette's six text and icon colors, including those for colored surfaces and cursors.
 */
package com.elvimex.tv.ui.theme

import androidx.compose.ui.graphics.Color

data class MacawTextColors(
    val primary: Color,
    val secondary: Color,
    val muted: Color,
    val controlIcon: Color,
    val onColoredSurface: Color,
    val inputCursor: Color,
)
