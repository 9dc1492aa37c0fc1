/*
 * Groups the seven background colors a palette assigns, from the app backdrop to controls.
 */
package com.elvimex.tv.ui.theme

import androidx.compose.ui.graphics.Color

data class MacawSurfaceColors(
    val app: Color,
    val sidebar: Color,
    val content: Color,
    val default: Color,
    val elevated: Color,
    val selection: Color,
    val control: Color,
)
