package com.elvimex.tv.ui.xtream

import android.graphics.Bitmap
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.elvimex.tv.data.library.LibraryPreferencesSnapshot
import com.elvimex.tv.data.library.LivePlaybackSnapshot
import com.elvimex.tv.data.xtream.XtreamChannel
import com.elvimex.tv.data.xtream.XtreamProgram
import com.elvimex.tv.data.xtream.XtreamSession
import com.elvimex.tv.playback.LivePlayerController

// Channels named in orderedIds come first, in that order; the rest keep their original order.
private fun List<XtreamChannel>.inLibraryOrder(orderedIds: List<String>): List<XtreamChannel> {
    // Returns the receiver itself, not a copy, when there is nothing to reorder.
    if (orderedIds.isEmpty() || size < 2) return this
    val byId = associateBy { it.id.toString() }
    val seen = HashSet<String>(size)
    val ordered = ArrayList<XtreamChannel>(size)
    orderedIds.forEach { id ->
        byId[id]?.takeIf { seen.add(id) }?.let(ordered::add)
    }
    // Channels whose id was already placed are skipped, so duplicate ids in the receiver also keep
    // only one entry. For example, ids [3, 1] over channels 1, 2, 3 give 3, 1, 2.
    forEach { channel ->
        if (seen.add(channel.id.toString())) ordered.add(channel)
    }
    return ordered
}

// Scrolls only when the target item is not already fully visible.
private suspend fun LazyListState.revealForFocus(targetIndex: Int) {
    val visible = layoutInfo.visibleItemsInfo
    // There is no layout yet to measure against, so jump straight to the target.
    if (visible.isEmpty()) {
        scrollToItem(targetIndex)
        return
    }

    val viewportTop = layoutInfo.viewportStartOffset
    val viewportBottom = layoutInfo.viewportEndOffset
    val visibleCompleteItems = visible.filter { item ->
        item.offset >= viewportTop && item.offset + item.size <= viewportBottom
    }
    if (visibleCompleteItems.any { it.index == targetIndex }) return

    // If no item fits completely, the first partly visible item serves as the reference.
    val firstFullyVisible = visibleCompleteItems.firstOrNull() ?: visible.first()
    // At least 1, so when no item fits completely the target still lands first instead of one row
    // past the scroll position.
    val fullyVisibleCount = visibleCompleteItems.size.coerceAtLeast(1)
    // Moving upward puts the target at the top of the list.
    if (targetIndex < firstFullyVisible.index) {
        scrollToItem(targetIndex)
    } else {
        // Scrolls so the target ends the same-sized window. With 5 items fully visible and target
        // 12, this scrolls to 8, showing 8 through 12.
        scrollToItem((targetIndex - fullyVisibleCount + 1).coerceAtLeast(0))
    }
}

private fun Modifier.onDpadKey(key: Key, action: () -> Unit): Modifier = onPreviewKeyEvent { event ->
    if (event.type == KeyEventType.KeyDown && event.key == key) {
        action()
        true
    } else {
        false
    }
}

/**
 * requestFocus throws IllegalStateException when the requester is not attached to a node; that
 * case reports false instead.
 */
private fun FocusRequester.tryRequestFocus(): Boolean = try {
    requestFocus()
    true
} catch (_: IllegalStateException) {
    false
}

@Composable
private fun <T> registeredFocusRequester(
    registry: MutableMap<T, FocusRequester>,
    key: T,
): FocusRequester {
    // A new requester is created whenever the key changes, and the effect below re-registers it.
    val requester = remember(key) { FocusRequester() }
    DisposableEffect(registry, key, requester) {
        registry[key] = requester
        onDispose {
            // Identity check: if a later requester under the same key has already replaced this
            // one, disposing the old one must not remove the newer entry.
            if (registry[key] === requester) registry.remove(key)
        }
    }
    return requester
}

/**
 * With both flags set: 218 + 32 + 32 + 6 = 288dp. With neither: 224dp.
 */
private fun guideGridStart(showFavoriteHeader: Boolean, isReorderingChannels: Boolean): Dp =
    218.dp +
        (if (showFavoriteHeader) 32.dp else 0.dp) +
        (if (isReorderingChannels) 32.dp else 0.dp) +
        6.dp

private fun setLivePlaybackSnapshot(
    target: MutableState<LivePlaybackSnapshot>,
    value: LivePlaybackSnapshot,
) { target.value = value }

private fun setLibraryPreferencesSnapshot(
    target: MutableState<LibraryPreferencesSnapshot>,
    value: LibraryPreferencesSnapshot,
) { target.value = value }

private fun setStringState50(
    target: MutableState<String>,
    value: String,
) { target.value = value }

private fun setChannelState53(
    target: MutableState<XtreamChannel>,
    value: XtreamChannel,
) { target.value = value }

private fun setChannelState56(
    target: MutableState<XtreamChannel>,
    value: XtreamChannel,
) { target.value = value }

private fun setSessionState(
    target: MutableState<XtreamSession>,
    value: XtreamSession,
) { target.value = value }

private fun setProgramState(
    target: MutableState<XtreamProgram>,
    value: XtreamProgram,
) { target.value = value }

private fun setIntegerState77(
    target: MutableState<Int?>,
    value: Int?,
) { target.value = value }

private fun setStringState83(
    target: MutableState<String>,
    value: String,
) { target.value = value }

private fun setChannelListState86(
    target: MutableState<List<XtreamChannel>>,
    value: List<XtreamChannel>,
) { target.value = value }

private fun setCatchupPlaybackState(
    target: MutableState<CatchupPlayback?>,
    value: CatchupPlayback?,
) { target.value = value }

private fun setStringState101(
    target: MutableState<String>,
    value: String,
) { target.value = value }

private fun setStringState108(
    target: MutableState<String>,
    value: String,
) { target.value = value }

private fun setStringState123(
    target: MutableState<String>,
    value: String,
) { target.value = value }

private fun setIntegerState126(
    target: MutableState<Int?>,
    value: Int?,
) { target.value = value }

private fun setChannelListState129(
    target: MutableState<List<XtreamChannel>>,
    value: List<XtreamChannel>,
) { target.value = value }

private fun setPendingChannelMoveState(
    target: MutableState<PendingChannelMove?>,
    value: PendingChannelMove?,
) { target.value = value }

private fun setStringListState(
    target: MutableState<List<String>>,
    value: List<String>,
) { target.value = value }

private fun setCategoryEditModeState(
    target: MutableState<CategoryEditMode?>,
    value: CategoryEditMode?,
) { target.value = value }

private fun setStringState173(
    target: MutableState<String>,
    value: String,
) { target.value = value }

private fun setStringSetState176(
    target: MutableState<Set<String>>,
    value: Set<String>,
) { target.value = value }

private fun setStringSetState179(
    target: MutableState<Set<String>>,
    value: Set<String>,
) { target.value = value }

private fun setStringState182(
    target: MutableState<String>,
    value: String,
) { target.value = value }

private fun setStringState185(
    target: MutableState<String>,
    value: String,
) { target.value = value }

private fun setStringState200(
    target: MutableState<String>,
    value: String,
) { target.value = value }

private fun setStringState206(
    target: MutableState<String>,
    value: String,
) { target.value = value }

private fun setFocusCommandState(
    target: MutableState<GuideFocusCommand?>,
    value: GuideFocusCommand?,
) { target.value = value }

private fun setFocusTargetState270(
    target: MutableState<GuideFocusTarget?>,
    value: GuideFocusTarget?,
) { target.value = value }

private fun setFocusTargetState273(
    target: MutableState<GuideFocusTarget?>,
    value: GuideFocusTarget?,
) { target.value = value }

/**
 * Releases the controller when the effect leaves composition or its keys change.
 */
private fun DisposableEffectScope.liveGuideControllerEffect(controller: LivePlayerController): DisposableEffectResult = onDispose { controller.release() }

private fun channelLogoValue(state: State<Bitmap?>): Bitmap? = state.value

private fun setStringState721(
    target: MutableState<String>,
    value: String,
) { target.value = value }
