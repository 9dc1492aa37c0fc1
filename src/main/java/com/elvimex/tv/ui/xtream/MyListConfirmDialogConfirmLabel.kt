/*
 * Draws the confirm button text, fixed when the label is built, in the heaviest weight and the
 * caller's color.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.elvimex.tv.ui.theme.MacawText

internal class MyListConfirmDialogConfirmLabel(
    private val confirmLabel: String
) {
    @Composable
    operator fun invoke(color: Color) {
        MacawText(confirmLabel, fontWeight = FontWeight.Black, color = color)
    }
}
