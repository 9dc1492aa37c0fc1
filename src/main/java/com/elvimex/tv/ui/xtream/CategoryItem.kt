/*
 * Renders one category row in a focus-driven list as a rounded tile whose colours animate between
 * focused, selected and idle looks. Focus is tracked locally from focus events, while selection is
 * owned by the caller and passed in. Gaining focus calls onFocus so the caller can update the
 * selection, and a row can take focus on entry when asked.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.data.xtream.XtreamCategory
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawFocusContent
import com.elvimex.tv.ui.theme.MacawPaper
import com.elvimex.tv.ui.theme.MacawPanelStrong
import com.elvimex.tv.ui.theme.MacawText

@Composable
internal fun CategoryItem(
    category: XtreamCategory,
    selected: Boolean,
    onFocus: () -> Unit,
    requestInitialFocus: Boolean,
    modifier: Modifier = Modifier,
) {
    // Written only by onFocusChanged below and read by both colour animations and the font weight.
    var focused by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    // Focus wins over selection: a row that is both focused and selected shows MacawAmber, not
    // MacawPanelStrong.
    val background by animateColorAsState(
        when {
            focused -> MacawAmber
            selected -> MacawPanelStrong
            else -> Color.Transparent
        },
        label = "categoryBackground",
    )
    val foreground by animateColorAsState(
        if (focused) MacawFocusContent else MacawPaper,
        label = "categoryForeground",
    )

    // Keyed on the flag, so the request runs again only when requestInitialFocus changes; a change
    // to false does nothing.
    LaunchedEffect(requestInitialFocus) {
        if (requestInitialFocus) {
            focusRequester.requestFocus()
        }
    }

    // Clip comes before background so the fill gets rounded corners, and clicking reuses onFocus
    // so a click selects the same way focus does.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .focusRequester(focusRequester)
            .onFocusChanged {
                // Runs on focus loss too, which resets the highlight when focus leaves the row.
                focused = it.isFocused
                // Moving focus onto a category also selects it.
                if (it.isFocused) {
                    onFocus()
                }
            }
            .clip(RoundedCornerShape(9.dp))
            .clickable(onClick = onFocus)
            .background(background)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Long names are cut to one ellipsized line, so every row keeps the same height.
        MacawText(
            text = category.name,
            color = foreground,
            fontSize = 15.sp,
            fontWeight = if (selected || focused) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
