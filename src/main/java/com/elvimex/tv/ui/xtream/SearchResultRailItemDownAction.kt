/*
 * Turns a one-argument down callback into a no-argument action bound to a fixed index.
 */
package com.elvimex.tv.ui.xtream

internal class SearchResultRailItemDownAction(
    private val onDown: (Int) -> Unit,
    private val index: Int,
) : (() -> Unit) {
    override fun invoke() {
        onDown(index)
    }
}
