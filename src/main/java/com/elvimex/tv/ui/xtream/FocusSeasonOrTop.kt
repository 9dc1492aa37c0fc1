/*
 * Moves focus back from one season as a no-argument callback. At index 0 it requests focus on a
 * control outside the list, picked from flags fixed at construction. At any other index it
 * launches a coroutine in the given scope that focuses the previous season.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import com.elvimex.tv.data.xtream.XtreamSeason
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FocusSeasonOrTop(
    private val index: Int,
    private val trailerAvailable: Boolean,
    private val trailerRequester: FocusRequester,
    private val allowFavorite: Boolean,
    private val favoriteRequester: FocusRequester,
    private val topRequester: FocusRequester,
    private val scope: CoroutineScope,
    private val seasons: List<XtreamSeason>,
    private val seasonState: LazyListState,
    private val seasonRequesters: MutableMap<Int, FocusRequester>
) : () -> Unit {
    override fun invoke() = focusPreviousSeasonOrTop()

    fun focusPreviousSeasonOrTop() {
        // From the first season, focus leaves the list for the trailer, favorite or top control.
        if (index == 0) {
            // The order sets priority: if trailer and favorite are both allowed, the trailer gets
            // focus.
            when {
                trailerAvailable -> trailerRequester.tryRequestFocus()
                allowFavorite -> favoriteRequester.tryRequestFocus()
                else -> topRequester.tryRequestFocus()
            }
        } else {
            scope.launch {
                focusPreviousSeason(index, seasons, seasonState, seasonRequesters)
            }
        }
    }
}
