/*
 * Renders one row of a category reorder list and drives its D-pad behaviour. Every row reads the
 * shared movingId to decide whether it is the category in move mode. Clicking sets or clears that
 * id, so at most one row is moving at a time. In move mode, Up and Down shift the category inside
 * the shared ordered list through move. Otherwise they shift focus through focusIndex, which
 * reveals the target row, waits a frame and then focuses it. Right and Left jump to the save and
 * cancel buttons.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elvimex.tv.data.xtream.XtreamCategory
import com.elvimex.tv.ui.theme.MacawText
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawFocusContent
import com.elvimex.tv.ui.theme.MacawPaper
import com.elvimex.tv.ui.theme.MacawPanelStrong

import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Rows read items by index, while the key handling and helpers work on ordered. requesters needs
 * an entry for every rendered category id, because getValue throws for a missing one.
 */
class CategoryReorderItemContent(
    private val items: List<XtreamCategory>,
    private val requesters: Map<String, FocusRequester>,
    private val ordered: SnapshotStateList<XtreamCategory>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val movingId: MutableState<String?>,
    private val saveRequester: FocusRequester,
    private val cancelRequester: FocusRequester,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // An index outside items throws here.
        val category = items[index]
        // Keyed on the category id, so the focus flag starts fresh when a different category is
        // rendered through this call site.
        val focused = remember(category.id) { mutableStateOf(false) }
        val moving = movingId.value == category.id
        val modifier = Modifier
            .fillMaxWidth()
            .focusRequester(requesters.getValue(category.id))
            .onFocusChanged { focused.value = it.isFocused }
            // While moving, up/down shift the category; otherwise they move focus
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (event.key) {
                    // At index 0 and not moving, focusIndex(-1) does nothing. At index 0 while
                    // moving, move returns early. In both cases the event is still consumed.
                    Key.DirectionUp -> if (moving) move(ordered, scope, listState, requesters, index, -1) else focusIndex(ordered, scope, listState, requesters, index - 1)
                    // Down on the last row, when not moving, hands focus to the save button. While
                    // moving on the last row, move leaves the list unchanged.
                    Key.DirectionDown -> if (moving) move(ordered, scope, listState, requesters, index, 1) else if (index == ordered.lastIndex) saveRequester.requestFocus() else focusIndex(ordered, scope, listState, requesters, index + 1)
                    Key.DirectionRight -> saveRequester.requestFocus()
                    Key.DirectionLeft -> cancelRequester.requestFocus()
                    else -> return@onPreviewKeyEvent false
                }
                // Every matched key is reported as consumed even when nothing changed, so it never
                // reaches default focus traversal.
                true
            }
            // Clicking toggles move mode for this category
            .clickable { movingId.value = if (moving) null else category.id }
            .background(
                color = when {
                    // The focus colour takes precedence over the moving tint when both apply.
                    focused.value -> MacawAmber
                    moving -> MacawAmber.copy(alpha = 0.28f)
                    else -> MacawPanelStrong
                },
                shape = RoundedCornerShape(9.dp),
            )
            .border(
                width = 2.dp,
                color = if (focused.value || moving) MacawAmber else Color.Transparent,
                shape = RoundedCornerShape(9.dp),
            )
            .padding(horizontal = 14.dp, vertical = 12.dp)
            .testTag("reorder_category_${category.id}")
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            MacawText(
                text = category.name,
                modifier = Modifier.weight(1f),
                color = if (focused.value) MacawFocusContent else MacawPaper,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            MacawText(
                text = if (moving) "\u00e2\u2020\u2022 MOVING" else "\u00e2\u2020\u2022",
                color = if (focused.value) MacawFocusContent else MacawAmber,
                fontSize = 11.sp,
                fontWeight = FontWeight.Black,
            )
        }
    }
}

/**
 * Brings row [index] into view and focuses it; an index outside the list does nothing.
 */
private fun focusIndex(
    ordered: List<XtreamCategory>,
    scope: CoroutineScope,
    listState: LazyListState,
    requesters: Map<String, FocusRequester>,
    index: Int,
) {
    // An out-of-range index gives null and returns before any coroutine is launched.
    val target = ordered.getOrNull(index) ?: return
    scope.launch {
        revealForFocus(listState, index)
        // Waits one frame after revealing the row, so it has a chance to be laid out before focus
        // is requested.
        withFrameNanos { }
        requesters[target.id]?.let(::requestFocusSafely)
    }
}

/**
 * Moves the category at [index] by [delta] places and keeps focus on it; at either end it stays.
 */
private fun move(
    ordered: SnapshotStateList<XtreamCategory>,
    scope: CoroutineScope,
    listState: LazyListState,
    requesters: Map<String, FocusRequester>,
    index: Int,
    delta: Int,
) {
    val target = index + delta
    // For example, index 0 with delta -1 gives target -1, so nothing moves.
    if (index !in ordered.indices || target !in ordered.indices) return
    // With [A, B, C], index 1 and delta 1, removeAt gives [A, C] and then B is inserted at 2,
    // giving [A, C, B]. For a delta of ±1 this swaps the category with its neighbour.
    ordered.add(target, ordered.removeAt(index))
    // Focus follows the category to its new index.
    focusIndex(ordered, scope, listState, requesters, target)
}
