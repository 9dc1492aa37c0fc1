/*
 * Sends focus to the movies tab through requestFocusSafely, but only while no category edit mode
 * is set.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal class CategoryFocusMoviesTab(
    private val moviesTab: FocusRequester,
    private val categoryEditMode: MutableState<CategoryEditMode?>
) : () -> Unit {
    override fun invoke() { if (categoryEditMode.value == null) requestFocusSafely(moviesTab) }
}
