/*
 * Draws the submit button text in the caller's color: "Create group" when creating is true,
 * otherwise "Save".
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.elvimex.tv.ui.theme.MacawText

internal class GroupNameSubmitLabel(
    private val creating: Boolean
) {
    @Composable
    operator fun invoke(color: Color) {
        MacawText(if (creating) "Create group" else "Save", fontWeight = FontWeight.Black, color = color)
    }
}
