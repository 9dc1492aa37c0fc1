package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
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
 * A dialog card of a fixed width. Back and an outside click call onDismiss; the content is laid
 * out top to bottom.
 */
@Composable
fun MacawDialog(
    width: Dp,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(
            modifier = modifier
                .width(width)
                .clip(RoundedCornerShape(24.dp))
                .background(MacawPanelStrong)
                .border(1.dp, MacawBorder, RoundedCornerShape(24.dp))
                .padding(horizontal = 34.dp, vertical = 28.dp),
            content = content,
        )
    }
}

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
    var focused by remember { mutableStateOf(false) }
    val background = when {
        focused -> MacawFocusSurface
        style == MacawDialogActionStyle.PRIMARY -> MacawAmber
        style == MacawDialogActionStyle.SECONDARY -> MacawControlSurface
        else -> Color.Transparent
    }
    val foreground = when {
        focused -> MacawFocusContent
        style == MacawDialogActionStyle.PRIMARY -> MacawFocusContent
        else -> MacawPaper
    }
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
