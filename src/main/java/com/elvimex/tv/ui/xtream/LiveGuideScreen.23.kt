package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.data.xtream.XtreamProgram
import com.elvimex.tv.ui.theme.GuideRowSize
import com.elvimex.tv.ui.theme.LocalMacawSettingsController
import com.elvimex.tv.ui.theme.MacawEpgSurface
import com.elvimex.tv.ui.theme.MacawEpgSurfaceAlternate
import com.elvimex.tv.ui.theme.MacawEpgText
import com.elvimex.tv.ui.theme.MacawEpgTextSecondary
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawText
import com.elvimex.tv.ui.theme.MacawThemeChoice

/**
 * Both outline colors are ARGB with alpha 0x99, about 60% opacity.
 */
private val COLORFUL_EPG_DARK_BORDER = Color(0x9907131B)
private val COLORFUL_EPG_LIGHT_BORDER = Color(0x9951687A)

@Composable
internal fun ProgramCell(
    program: XtreamProgram,
    alternate: Boolean,
    onClick: () -> Unit,
    focusRequester: FocusRequester,
    onMoveLeft: () -> Unit,
    onMoveRight: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    blockRepeatedUp: Boolean,
    modifier: Modifier = Modifier,
) {
    var focused by remember { mutableStateOf(false) }
    val settings = LocalMacawSettingsController.current.settings
    val baseBackground = when {
        // Colorful mode colors cells by channel and theme and replaces alternate-row striping.
        settings.colorfulEpgEnabled -> colorfulEpgSurface(program.channelId, settings.theme)
        alternate -> MacawEpgSurfaceAlternate
        else -> MacawEpgSurface
    }
    val colorfulEpg = settings.colorfulEpgEnabled
    // Title and time font sizes scale together with the guide row size setting.
    val programTitleSize = when (settings.guideRowSize) {
        GuideRowSize.COMPACT -> 10.sp
        GuideRowSize.STANDARD -> 11.sp
        GuideRowSize.LARGE -> 13.sp
    }
    val programTimeSize = when (settings.guideRowSize) {
        GuideRowSize.COMPACT -> 8.sp
        GuideRowSize.STANDARD -> 9.sp
        GuideRowSize.LARGE -> 10.sp
    }
    val titleColor = if (colorfulEpg) Color.White else MacawEpgText
    val timeColor = when {
        focused -> MacawAmber
        // The focused amber time takes precedence over the colorful-mode white.
        colorfulEpg -> Color.White.copy(alpha = 0.78f)
        else -> MacawEpgTextSecondary
    }
    // Consumes D-pad key-downs; held Up repeats are skipped when blockRepeatedUp is set.
    val handle: (KeyEvent) -> Boolean = remember(onMoveLeft, onMoveRight, blockRepeatedUp, onMoveUp, onMoveDown) {
        { keyEvent ->
            if (keyEvent.type != KeyEventType.KeyDown) {
                // Key-ups and other event types return false, so they reach the rest of the focus
                // and key handling unchanged.
                false
            } else {
                when (keyEvent.key) {
                    Key.DirectionLeft -> {
                        onMoveLeft()
                        true
                    }
                    Key.DirectionRight -> {
                        onMoveRight()
                        true
                    }
                    Key.DirectionUp -> {
                        // A repeatCount of 0 is the first key-down. Later repeats from a held Up
                        // are still consumed but do nothing, so focus does not fall through to
                        // default handling.
                        if (!blockRepeatedUp || keyEvent.nativeKeyEvent.repeatCount <= 0) onMoveUp()
                        true
                    }
                    Key.DirectionDown -> {
                        onMoveDown()
                        true
                    }
                    else -> false
                }
            }
        }
    }

    Box(
        modifier = modifier
            .fillMaxHeight()
            .focusRequester(focusRequester)
            .onPreviewKeyEvent(handle)
            .onFocusChanged(onFocusChanged = { state ->
                focused = state.isFocused || state.hasFocus
                if (focused) onClick()
            })
            .testTag("epg_program_${program.channelId}_${program.id}")
            .clip(RoundedCornerShape(5.dp))
            .clickable(onClick = onClick)
            .background(baseBackground)
            .border(
                width = if (focused || !colorfulEpg) 2.dp else 1.dp,
                color = if (focused) {
                    MacawAmber
                } else if (colorfulEpg && settings.theme == MacawThemeChoice.LIGHT) {
                    COLORFUL_EPG_LIGHT_BORDER
                } else if (colorfulEpg) {
                    COLORFUL_EPG_DARK_BORDER
                } else {
                    Color.Transparent
                },
                shape = RoundedCornerShape(5.dp),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 9.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            MacawText(
                text = program.title,
                color = titleColor,
                fontSize = programTitleSize,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(modifier = Modifier.height(1.dp))
            MacawText(
                text = "${formatClock(program.startEpochSeconds)} – ${formatClock(program.endEpochSeconds)}",
                color = timeColor,
                fontSize = programTimeSize,
                maxLines = 1,
            )
        }
    }
}
