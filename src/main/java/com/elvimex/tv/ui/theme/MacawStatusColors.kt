/*
 * Four status colours; each palette in paletteFor defines its own set.
 */
package com.elvimex.tv.ui.theme

import androidx.compose.ui.graphics.Color

data class MacawStatusColors(
    val success: Color,
    val warning: Color,
    val error: Color,
    val information: Color
)
