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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.ui.theme.MacawBorder
import com.elvimex.tv.ui.theme.MacawContentSurface
import com.elvimex.tv.ui.theme.MacawFocusContent
import com.elvimex.tv.ui.theme.MacawFocusRing
import com.elvimex.tv.ui.theme.MacawFocusSurface
import com.elvimex.tv.ui.theme.MacawMuted
import com.elvimex.tv.ui.theme.MacawPaper
import com.elvimex.tv.ui.theme.MacawText

@Composable
private fun SimpleFocusableAction(
    label: String,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Local focus state drives the scale, fill, border and label color below.
    var focused by remember { mutableStateOf(false) }
    // onFocusChanged sits before clickable so it observes the focus target that clickable adds;
    // placed after it, focused would never change. clip comes before clickable and background so
    // the ripple and fill keep the 10dp rounded corners.
    Box(
        modifier = modifier
            .height(46.dp)
            .onFocusChanged { focused = it.isFocused }
            .scale(if (focused) 1.01f else 1f)
            .clip(RoundedCornerShape(10.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .background(if (focused) MacawFocusSurface else MacawContentSurface)
            .border(2.dp, if (focused) MacawFocusRing else MacawBorder, RoundedCornerShape(10.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // Focus is checked first, so a focused label never takes the muted color.
        MacawText(
            label,
            color = if (focused) MacawFocusContent else if (enabled) MacawPaper else MacawMuted,
            fontSize = 10.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center,
        )
    }
}
