package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.R
import com.elvimex.tv.ui.theme.MacawText
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawBorder
import com.elvimex.tv.ui.theme.MacawControlSurface
import com.elvimex.tv.ui.theme.MacawFocusContent
import com.elvimex.tv.ui.theme.MacawFocusRing
import com.elvimex.tv.ui.theme.MacawFocusSurface
import com.elvimex.tv.ui.theme.MacawPaper

@Composable
private fun CatchupGuideButton(
    requester: FocusRequester,
    rightRequester: FocusRequester,
    onClick: () -> Unit,
    onMoveDown: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Set only by onFocusChanged; drives background, border, icon tint and label color together.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(7.dp)
    // The focus requester, focus listener and focus properties come before the focusable nodes in
    // the chain so they act on this button's focus target.
    Row(
        modifier = modifier
            .clip(shape)
            .background(if (focused) MacawFocusSurface else MacawControlSurface)
            .border(2.dp, if (focused) MacawFocusRing else MacawBorder, shape)
            .focusRequester(requester)
            .onFocusChanged { focused = it.isFocused }
            .focusProperties { right = rightRequester }
            .onPreviewKeyEvent {
                // Only the key-down of Down is taken over; returning true consumes it, so default
                // focus search never moves focus downward from here and onMoveDown decides the
                // target.
                if (it.type == KeyEventType.KeyDown && it.key == Key.DirectionDown) {
                    onMoveDown()
                    true
                } else {
                    // All other keys, and the key-up of Down, pass through, so Right still reaches
                    // rightRequester and select still reaches clickable.
                    false
                }
            }
            .clickable(onClick = onClick)
            .focusable()
            .padding(horizontal = 9.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The tint follows the same focus flag as the label so icon and text switch colors
        // together.
        Image(
            painter = painterResource(R.drawable.ic_catchup),
            contentDescription = "Catch-up replay",
            modifier = Modifier.size(18.dp),
            colorFilter = ColorFilter.tint(if (focused) MacawFocusContent else MacawAmber)
        )
        Spacer(Modifier.width(7.dp))
        MacawText("CATCH-UP", color = if (focused) MacawFocusContent else MacawPaper, fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
    }
}
