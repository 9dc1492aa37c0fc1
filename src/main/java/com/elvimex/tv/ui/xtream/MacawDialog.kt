/*
 * Draws a dialog inside the current composition: MacawDialog lays a dark scrim over the whole
 * screen, centres a fixed-width rounded card on it and hands Back to onDismiss. MacawDialogHeader
 * supplies the card's title line, and MacawDialogAction supplies its pill buttons. Each action
 * tracks its own focus and uses it to pick its colours. A caller focuses an action by passing it a
 * FocusRequester, and the card's focus group keeps D-pad movement among the card's children.
 */
package com.elvimex.tv.ui.xtream

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawBorder
import com.elvimex.tv.ui.theme.MacawControlSurface
import com.elvimex.tv.ui.theme.MacawFocusContent
import com.elvimex.tv.ui.theme.MacawFocusRing
import com.elvimex.tv.ui.theme.MacawFocusSurface
import com.elvimex.tv.ui.theme.MacawPanelStrong
import com.elvimex.tv.ui.theme.MacawPaper
import com.elvimex.tv.ui.theme.MacawText

/**
 * A dialog card of a fixed width, centred on a scrim over the whole screen. It is composed in place,
 * so a requester inside the content is attached on the first composition; D-pad focus stays inside
 * the card, touches on the scrim are swallowed, and Back calls onDismiss.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun MacawDialog(
    width: Dp,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The handler is registered again on each composition with the current onDismiss, and it is
    // active for as long as the dialog stays composed.
    BackHandler(onBack = onDismiss)
    // pointerInput keyed on Unit installs one tap detector for the dialog's lifetime. Its empty
    // handler means a tap on the scrim does not dismiss the dialog.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.72f))
            .pointerInput(Unit) { detectTapGestures { } },
        contentAlignment = Alignment.Center,
    ) {
        // The caller's modifier comes before width, so it is applied first. focusProperties must
        // precede focusGroup for the Cancel exit rule to apply to this group. Padding comes after
        // clip and background, so it falls inside the painted card.
        Column(
            modifier = modifier
                .width(width)
                .focusProperties { exit = { FocusRequester.Cancel } }
                .focusGroup()
                .clip(RoundedCornerShape(24.dp))
                .background(MacawPanelStrong)
                .border(1.dp, MacawBorder, RoundedCornerShape(24.dp))
                .padding(horizontal = 34.dp, vertical = 28.dp),
            content = content,
        )
    }
}

/**
 * The title line of a dialog: a heavy, letter-spaced heading in the paper colour.
 */
@Composable
fun MacawDialogHeader(title: String) {
    MacawText(
        text = title,
        color = MacawPaper,
        fontSize = 20.sp,
        fontWeight = FontWeight.Black,
        letterSpacing = 1.sp,
    )
}

/**
 * A pill button of a dialog. Focus swaps the colours for every style; unfocused, PRIMARY is amber,
 * SECONDARY a control surface and QUIET has no fill.
 */
@Composable
fun MacawDialogAction(
    label: String,
    onClick: () -> Unit,
    style: MacawDialogActionStyle,
    focusRequester: FocusRequester? = null,
    modifier: Modifier = Modifier,
) {
    // Written by the onFocusChanged below and read by both colour choices, so a change of focus
    // recomposes the button with new colours.
    var focused by remember { mutableStateOf(false) }
    // Focus is checked first. For example, a focused PRIMARY gets MacawFocusSurface rather than
    // amber, and an unfocused QUIET falls through to Transparent.
    val background = when {
        focused -> MacawFocusSurface
        style == MacawDialogActionStyle.PRIMARY -> MacawAmber
        style == MacawDialogActionStyle.SECONDARY -> MacawControlSurface
        else -> Color.Transparent
    }
    // PRIMARY uses the focus content colour even when unfocused, so its text reads against the
    // amber fill. SECONDARY and QUIET use paper.
    val foreground = when {
        focused -> MacawFocusContent
        style == MacawDialogActionStyle.PRIMARY -> MacawFocusContent
        else -> MacawPaper
    }
    // The requester is attached only when one is given. Clip comes before clickable so the press
    // ripple stays inside the pill, and RoundedCornerShape(50) rounds the ends fully.
    Box(
        modifier = modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { focused = it.isFocused }
            .clip(RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .background(background)
            .border(2.dp, if (focused) MacawFocusRing else Color.Transparent, RoundedCornerShape(50))
            .padding(horizontal = 22.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        MacawText(
            text = label,
            color = foreground,
            fontSize = 12.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 1.2.sp,
            maxLines = 1,
        )
    }
}
