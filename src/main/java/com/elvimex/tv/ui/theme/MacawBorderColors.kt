/*
 * Pairs two border colors, subtle and standard, for the theme.
 */
package com.elvimex.tv.ui.theme

import androidx.compose.ui.graphics.Color

data class MacawBorderColors(
    val subtle: Color,
    val standard: Color,
)
