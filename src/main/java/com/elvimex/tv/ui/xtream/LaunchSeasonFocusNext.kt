/*
 * Binds one season index into a no-argument callback that moves focus to the next season. Each
 * invoke launches a new coroutine in the given scope to run the suspending focusNextSeason,
 * returning immediately.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import com.elvimex.tv.data.xtream.XtreamSeason
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LaunchSeasonFocusNext(
    private val scope: CoroutineScope,
    private val index: Int,
    private val seasons: List<XtreamSeason>,
    private val seasonState: LazyListState,
    private val seasonRequesters: MutableMap<Int, FocusRequester>
) : () -> Unit {
    override fun invoke() = launchNextSeasonFocus()

    fun launchNextSeasonFocus() {
        scope.launch { focusNextSeason(index, seasons, seasonState, seasonRequesters) }
    }
}
