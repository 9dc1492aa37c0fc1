package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.elvimex.tv.ui.theme.MacawControlIcon
import com.elvimex.tv.ui.theme.MacawControlSurface
import com.elvimex.tv.ui.theme.MacawFocusContent
import com.elvimex.tv.ui.theme.MacawFocusRing
import com.elvimex.tv.ui.theme.MacawFocusSurface

/**
 * Left and up are cancelled, so D-pad presses in those directions stay on this control. Down is
 * never set and keeps default focus search.
 */
private fun focusRightOnly(
    requester: FocusRequester,
    focusProperties: FocusProperties,
) {
    focusProperties.left = FocusRequester.Cancel
    focusProperties.right = requester
    focusProperties.up = FocusRequester.Cancel
}

private fun focusLeftRight(
    left: FocusRequester,
    right: FocusRequester,
    focusProperties: FocusProperties,
) {
    focusProperties.left = left
    focusProperties.right = right
    focusProperties.up = FocusRequester.Cancel
}

private fun focusLeftRightAlt(
    left: FocusRequester,
    right: FocusRequester,
    focusProperties: FocusProperties,
) {
    focusProperties.left = left
    focusProperties.right = right
    focusProperties.up = FocusRequester.Cancel
}

private fun focusLeftRightAlt2(
    left: FocusRequester,
    right: FocusRequester,
    focusProperties: FocusProperties,
) {
    focusProperties.left = left
    focusProperties.right = right
    focusProperties.up = FocusRequester.Cancel
}

private fun focusLeftRightAlt3(
    left: FocusRequester,
    right: FocusRequester,
    focusProperties: FocusProperties,
) {
    focusProperties.left = left
    focusProperties.right = right
    focusProperties.up = FocusRequester.Cancel
}

/**
 * The right target is chosen from flag each time the properties are applied, so flipping flag
 * redirects D-pad right without rebuilding the chain.
 */
private fun focusConditionalRight(
    left: FocusRequester,
    flag: Boolean,
    first: FocusRequester,
    second: FocusRequester,
    focusProperties: FocusProperties,
) {
    focusProperties.left = left
    focusProperties.right = if (flag) first else second
    focusProperties.up = FocusRequester.Cancel
}

private fun focusConditionalLeft(
    flag: Boolean,
    first: FocusRequester,
    second: FocusRequester,
    right: FocusRequester,
    focusProperties: FocusProperties,
) {
    focusProperties.left = if (flag) first else second
    focusProperties.right = right
    focusProperties.up = FocusRequester.Cancel
}

/**
 * Only left moves on; right and up are cancelled so focus cannot leave past this control.
 */
private fun focusLeftOnly(
    requester: FocusRequester,
    focusProperties: FocusProperties,
) {
    focusProperties.left = requester
    focusProperties.right = FocusRequester.Cancel
    focusProperties.up = FocusRequester.Cancel
}

@Composable
private fun GuideIconButton(
    icon: Int,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var focused by remember { mutableStateOf(false) }
    // onFocusChanged sits above clickable so it sees the focus of the clickable's own focus
    // target. clip comes before clickable and background so the ripple and fill stay circular.
    // Scaling by 1.04 draws about 43.7dp without changing the 42dp layout size.
    Box(
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .scale(if (focused) 1.04f else 1f)
            .size(42.dp)
            .clip(RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .background(if (focused) MacawFocusSurface else MacawControlSurface)
            .border(
                width = 2.dp,
                color = if (focused) MacawFocusRing else Color.Transparent,
                shape = RoundedCornerShape(50),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // 21dp is half the 42dp button, leaving the tinted icon centred with equal padding.
        Image(
            painter = painterResource(icon),
            contentDescription = contentDescription,
            modifier = Modifier.size(21.dp),
            colorFilter = ColorFilter.tint(if (focused) MacawFocusContent else MacawControlIcon),
        )
    }
}
