/*
 * Groups the brand palette: primary with its pressed variant, plus accents.
 */
package com.elvimex.tv.ui.theme

import androidx.compose.ui.graphics.Color

data class MacawBrandColors(
    val primary: Color,
    val primaryPressed: Color,
    val cyan: Color,
    val purple: Color,
    val gold: Color,
)
