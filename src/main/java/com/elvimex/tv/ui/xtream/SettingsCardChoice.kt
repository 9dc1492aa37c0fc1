/*
 * A settings card option: its label, whether to localize it, and theme preview colours.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.ui.graphics.Color

internal data class SettingsCardChoice(
    val label: String,
    val localizeLabel: Boolean = true,
    val themePreview: List<Color> = emptyList(),
)
