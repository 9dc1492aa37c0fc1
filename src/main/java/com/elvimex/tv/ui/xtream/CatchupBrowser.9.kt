package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import com.elvimex.tv.data.xtream.CachedCatchupSchedule
import com.elvimex.tv.data.xtream.XtreamCatchupProgram
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Small helpers for the catch-up browser: time formatting, day filtering, safe focus requests,
// scrolling to reveal a focused item, and state setters and readers used by the browser's callbacks.

internal fun setChannelIndex(state: MutableState<Int?>, value: Int?) { state.value = value }
internal fun setProgramIndex(state: MutableState<Int?>, value: Int?) { state.value = value }

private fun setSchedule(state: MutableState<CachedCatchupSchedule?>, value: CachedCatchupSchedule?) { state.value = value }
private fun setFocusIndex(state: MutableState<Int?>, value: Int?) { state.value = value }
private fun setQuery(state: MutableState<String>, value: String) { state.value = value }
private fun readFlag(state: State<Boolean>): Boolean = state.value
private fun catchupChannelFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setCatchupChannelFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setFilter(state: MutableState<String>, value: String) {
    state.value = value
}
private fun setSelectedDay(state: MutableState<CatchupDay?>, value: CatchupDay) { state.value = value }

internal fun catchupFocusChanged(hasFocus: MutableState<Boolean>, focusState: FocusState) {
    setCatchupChannelFlag(hasFocus, focusState.isFocused)
}

/**
 * Epoch seconds are scaled to milliseconds for Date.
 */
private fun catchupTime(epochSeconds: Long): String =
    SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(epochSeconds * 1_000L))


private fun List<XtreamCatchupProgram>.forDay(day: CatchupDay): List<XtreamCatchupProgram> {
    val formatter = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
    // Days are matched as local calendar dates in the default time zone. daysAgo 2 subtracts
    // 172,800,000 ms from now.
    val requestedDay = formatter.format(Date(System.currentTimeMillis() - day.daysAgo * 24L * 60 * 60 * 1000))
    return filter { formatter.format(Date(it.startEpochSeconds * 1_000L)) == requestedDay }
}

private fun requestFocusSafely(requester: FocusRequester): Boolean =
    try {
        requester.requestFocus()
        true
    } catch (_: Throwable) {
        // Any failure while requesting focus is reported as false instead of propagating.
        false
    }

/**
 * Scrolls only when the focused item is not fully inside the viewport. Scrolling back puts it at
 * the top, and scrolling forward makes it the last fully visible row.
 */
private suspend fun revealForFocus(listState: LazyListState, focusedIndex: Int) {
    val layout = listState.layoutInfo
    val visible = layout.visibleItemsInfo
    // With nothing laid out yet there are no offsets to compare, so jump straight to the item.
    if (visible.isEmpty()) {
        listState.scrollToItem(focusedIndex)
        return
    }
    val viewportStart = layout.viewportStartOffset
    val viewportEnd = layout.viewportEndOffset
    val fullyVisible = visible.filter { it.offset >= viewportStart && it.offset + it.size <= viewportEnd }
    val isFullyVisible = fullyVisible.any { it.index == focusedIndex }
    if (isFullyVisible) return

    val first = fullyVisible.firstOrNull() ?: visible.first()
    // At least 1 so a zero count still scrolls to the focused item itself. Example: focused 10
    // with 4 rows fully visible scrolls to 7, leaving 10 last.
    val visibleCount = fullyVisible.size.coerceAtLeast(1)
    when {
        focusedIndex < first.index -> listState.scrollToItem(focusedIndex)
        else -> listState.scrollToItem((focusedIndex - visibleCount + 1).coerceAtLeast(0))
    }
}
