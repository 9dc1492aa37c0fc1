package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.data.xtream.XtreamChannel
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawText
import kotlinx.coroutines.CoroutineScope

// Box-with-constraints content of the catch-up browser: the channel list, its
// "MORE CHANNELS" footer, and the check whether channels lie below the viewport.
// The rows of the list are added by LazyListScope.populateChannelRows, declared
// elsewhere in this file.
@Composable
private fun CatchupBrowserBoxContent(
    channels: List<XtreamChannel>,
    state: LazyListState,
    selectedChannel: XtreamChannel?,
    channelPrograms: Map<*, *>,
    scope: CoroutineScope,
    firstState: MutableState<*>,
    secondState: MutableState<*>,
    listFocusRequester: FocusRequester,
    detailFocusRequester: FocusRequester,
    thirdState: MutableState<*>,
    boxScope: BoxWithConstraintsScope,
) {
        val boxScopeMaxHeight = boxScope.maxHeight

        val itemHeight = 48.dp // Height of one channel row
        val headerHeightForCalc = 22.dp // Height reserved for the "MORE CHANNELS" footer
        
        // Calculate how many items can actually fit in the available space
        // Available height for LazyColumn = boxHeight - 22dp (footer)
        val availableHeight = boxScopeMaxHeight - headerHeightForCalc
        
        // Calculate maximum items that can fit
        val calculatedMax = ((availableHeight.value / itemHeight.value).toInt()).coerceAtLeast(1)
        // With maxHeight 400dp: (400 - 22) / 48 = 7.875, truncated to 7 rows, so the list is 336dp
        // tall. coerceAtLeast(1) keeps one row when the box is under 70dp and the available height
        // is zero or negative.
        val maxVisibleItems = calculatedMax
        
        // Check if we need to show "MORE CHANNELS" - calculate based on actual visible items
        val showMoreChannels = remember(channels, maxVisibleItems) {
            // Recomputed on every layout change while scrolling, but readers recompose only when
            // the boolean flips. The keys refresh the captured channel count and row limit.
            derivedStateOf {
                val layoutInfo = state.layoutInfo
                val visibleItems = layoutInfo.visibleItemsInfo
                val viewportEnd = layoutInfo.viewportEndOffset
                
                // Find if there are more items below the visible area
                // If we can't see all items, show "MORE CHANNELS"
                if (visibleItems.isNotEmpty()) {
                    // Only rows whose bottom edge lies within the viewport count as seen, so a
                    // partly clipped last row still shows the footer.
                    val lastVisible = visibleItems.lastOrNull { it.offset + it.size <= viewportEnd }
                    // When no row fits fully, such as a single row taller than the viewport, the
                    // index falls back to the last row the fixed height allows.
                    val lastVisibleIndex = lastVisible?.index ?: (maxVisibleItems - 1)
                    // True while any channel after the last fully visible one exists.
                    lastVisibleIndex < (channels.size - 1)
                } else {
                    // If no items visible yet, show if we have more than max items
                    channels.size > maxVisibleItems
                }
            }
        }
        
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Fixed height so that exactly maxVisibleItems rows fit above the footer
            LazyColumn(
                state = state,
                modifier = Modifier
                    .height(itemHeight * maxVisibleItems),
            ) {
                populateChannelRows(
                    channels,
                    selectedChannel,
                    channelPrograms,
                    scope,
                    state,
                    firstState,
                    secondState,
                    listFocusRequester,
                    detailFocusRequester,
                    thirdState,
                )
            }
            
            // "MORE CHANNELS" footer - the space is always reserved, the text only shows when needed
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(headerHeightForCalc),
                contentAlignment = Alignment.Center,
            ) {
                // The value is read inside the footer Box, so a flip recomposes the footer rather
                // than the list.
                if (showMoreChannels.value) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        MacawText("\u2193", color = MacawAmber, fontSize = 12.sp, fontWeight = FontWeight.Black)
                        Spacer(Modifier.width(5.dp))
                        MacawText(
                            "MORE CHANNELS",
                            color = MacawAmber,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Black,
                        )
                    }
                }
            }
        }
}
