package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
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
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.R
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawEpgSurface
import com.elvimex.tv.ui.theme.MacawFocusContent
import com.elvimex.tv.ui.theme.MacawFocusRing
import com.elvimex.tv.ui.theme.MacawFocusSurface
import com.elvimex.tv.ui.theme.MacawInk
import com.elvimex.tv.ui.theme.MacawMuted
import com.elvimex.tv.ui.theme.MacawPaper
import com.elvimex.tv.ui.theme.MacawText

// Premium lock overlay drawn over the guide to the right of the channel column: the lock
// icon, the two captions and the activation button, highlighted while the overlay has focus.
@Composable
internal fun EpgPremiumOverlay(
    columnOffset: Dp,
    focusRequester: FocusRequester,
    onOpenSettings: () -> Unit
) {
    // True while the whole overlay box holds focus. The activation button has no focus of its own,
    // so this flag alone switches it to the focus colours.
    var activationFocused by remember { mutableStateOf(false) }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Keeps the width at least 1dp when columnOffset reaches or passes maxWidth, so the
        // overlay never gets a zero or negative width. For example, a 960dp guide with a 240dp
        // column leaves 720dp, while a 1000dp offset gives 1dp.
        val remainingWidth = (maxWidth - columnOffset).coerceAtLeast(1.dp)
        // The box is offset rather than padded, so the channel column to its left stays visible
        // and uncovered. The key handler consumes only Up key-downs; every other key and direction
        // passes through to the click handler and focus search.
        Box(
            modifier = Modifier
                .offset(x = columnOffset, y = 0.dp)
                .width(remainingWidth)
                .fillMaxHeight()
                .background(MacawEpgSurface.copy(alpha = 0.97f))
                .focusRequester(focusRequester)
                .onFocusChanged { activationFocused = it.isFocused }
                .onPreviewKeyEvent { key ->
                    // Keeps focus from leaving the overlay upwards.
                    key.type == KeyEventType.KeyDown && key.key == Key.DirectionUp
                }
                .clickable(onClick = onOpenSettings)
                .testTag("epg_premium_lock"),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 28.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The icon is decorative, and the captions below carry the message.
                Image(
                    painter = painterResource(R.drawable.ic_category_lock),
                    contentDescription = null,
                    modifier = Modifier.size(34.dp),
                    colorFilter = ColorFilter.tint(MacawAmber)
                )
                // These spacer heights set the vertical rhythm between the icon, the heading, the
                // subtitle and the button.
                Spacer(Modifier.height(10.dp))
                MacawText(
                    text = "LIVE GUIDE IS A PREMIUM FEATURE",
                    color = MacawPaper,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(7.dp))
                MacawText(
                    text = "Upgrade Macaw Premium to see what's on now and next.",
                    color = MacawMuted,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(16.dp))
                // This is a styled caption, not a separate control. Clicks and focus come from the
                // enclosing box, so pressing select anywhere on the overlay calls onOpenSettings.
                MacawText(
                    text = "ACTIVATE PREMIUM",
                    modifier = Modifier
                        .clip(RoundedCornerShape(7.dp))
                        .background(if (activationFocused) MacawFocusSurface else MacawAmber)
                        .border(
                            width = 2.dp,
                            color = if (activationFocused) MacawFocusRing else Color.Transparent,
                            shape = RoundedCornerShape(7.dp)
                        )
                        .padding(horizontal = 20.dp, vertical = 10.dp),
                    color = if (activationFocused) MacawFocusContent else MacawInk,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Black
                )
            }
        }
    }
}
