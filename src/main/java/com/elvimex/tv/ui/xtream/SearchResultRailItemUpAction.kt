/*
 * Turns a one-argument up callback into a no-argument action bound to a fixed index.
 */
package com.elvimex.tv.ui.xtream

internal class SearchResultRailItemUpAction(
    private val onUp: (Int) -> Unit,
    private val index: Int,
) : (() -> Unit) {
    override fun invoke() {
        onUp(index)
    }
}
