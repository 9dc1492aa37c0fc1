/*
 * Draws one setup-screen action as a rounded, clickable box whose look follows its own focus
 * state. A local focus flag, updated from onFocusChanged, sets the scale, surface, border and text
 * colors, and DeviceSetupActionContent then draws the label. The caller passes in the
 * FocusRequester so it can move focus to this button.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.elvimex.tv.ui.theme.MacawBorder
import com.elvimex.tv.ui.theme.MacawControlSurface
import com.elvimex.tv.ui.theme.MacawFocusContent
import com.elvimex.tv.ui.theme.MacawFocusRing
import com.elvimex.tv.ui.theme.MacawFocusSurface
import com.elvimex.tv.ui.theme.MacawMuted
import com.elvimex.tv.ui.theme.MacawPaper

// Focusable setup action button that grows slightly and highlights while focused.
@Composable
private fun DeviceSetupAction(
    label: String,
    enabled: Boolean,
    focusRequester: FocusRequester,
    onClick: () -> Unit,
    modifier: Modifier,
    testTag: String,
    primary: Boolean = false,
) {
    // Kept across recompositions; it starts unfocused until the first focus event arrives.
    var focused by remember { mutableStateOf(false) }
    // Clip comes before clickable so the press indication stays inside the 12dp corners, and
    // clickable's enabled flag makes a disabled button ignore clicks.
    val buttonModifier = modifier
        .height(50.dp)
        .focusRequester(focusRequester)
        .onFocusChanged { focused = it.isFocused }
        .scale(if (focused) 1.02f else 1f)
        .clip(RoundedCornerShape(12.dp))
        .clickable(enabled = enabled, onClick = onClick)
    val background = if (focused) MacawFocusSurface else MacawControlSurface
    val borderColor = if (focused) MacawFocusRing else MacawBorder
    // Focus takes priority over the enabled state. For example, a disabled primary button that is
    // not focused still uses MacawPaper, and only a disabled non-primary one is muted.
    val contentColor = when {
        focused -> MacawFocusContent
        !enabled && !primary -> MacawMuted
        else -> MacawPaper
    }

    // The background goes after the clip, so it fills only the rounded shape, and the border uses
    // the same 12dp corners.
    Box(
        modifier = buttonModifier
            .background(background)
            .border(2.dp, borderColor, RoundedCornerShape(12.dp))
            .testTag(testTag),
        contentAlignment = Alignment.Center,
    ) {
        DeviceSetupActionContent(label, primary, contentColor)
    }
}
