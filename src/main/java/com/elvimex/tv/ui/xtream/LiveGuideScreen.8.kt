package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.ui.theme.LocalMacawSettingsController
import com.elvimex.tv.ui.theme.MacawFocusRing
import com.elvimex.tv.ui.theme.MacawFocusSurface
import com.elvimex.tv.ui.theme.MacawFocusSurfaceContent
import com.elvimex.tv.ui.theme.MacawMuted
import com.elvimex.tv.ui.theme.MacawPaper
import com.elvimex.tv.ui.theme.MacawSelectionSurface
import com.elvimex.tv.ui.theme.MacawTeal
import com.elvimex.tv.ui.theme.MacawText
import com.elvimex.tv.ui.theme.MacawThemeChoice

// Focusable tab button; its background, ring and text colours follow the focus and selection state.
@Composable
private fun MainTab(text: String, selected: Boolean = false, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Set only by onFocusChanged below; focus decides the look ahead of selection.
    var focused by remember { mutableStateOf(false) }
    val settings = LocalMacawSettingsController.current.settings
    // Theme-based colour for a tab that is neither focused nor selected; reassigned in the content
    // block.
    var textColor = if (settings.theme == MacawThemeChoice.LIGHT) MacawPaper else MacawMuted
    // An idle tab still draws a transparent background and ring, so its size never changes with
    // state.
    val background = when {
        focused -> MacawFocusSurface
        !selected -> Color.Transparent
        else -> MacawSelectionSurface
    }
    val ringColor = when {
        focused -> MacawFocusRing
        !selected -> Color.Transparent
        else -> MacawTeal
    }
    // Order matters: clip comes before clickable and background, so the ripple and fill stay
    // rounded. Padding comes last, so text sits inside the 2dp border. The 1.04 scale grows the
    // whole tab.
    Box(
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .scale(if (focused) 1.04f else 1f)
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .background(background)
            .border(2.dp, ringColor, RoundedCornerShape(8.dp))
            .padding(horizontal = 18.dp, vertical = 11.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Focus wins over selection; otherwise the theme colour stays.
        textColor = when {
            focused -> MacawFocusSurfaceContent
            selected -> MacawPaper
            else -> textColor
        }
        MacawText(text, color = textColor, fontSize = 12.sp, fontWeight = FontWeight.Black, letterSpacing = 1.2.sp)
    }
}
