/*
 * Draws an action's text in bold and in the caller's color, as the label of a dialog action.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.elvimex.tv.ui.theme.MacawText

internal class MyListActionsDialogLabel(
    private val action: String
) {
    @Composable
    operator fun invoke(color: Color) {
        MacawText(action, fontWeight = FontWeight.Bold, color = color)
    }
}
