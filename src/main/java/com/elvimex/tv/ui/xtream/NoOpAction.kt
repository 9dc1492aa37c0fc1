/*
 * Shared callback that does nothing, for handlers needing a () -> Unit.
 */
package com.elvimex.tv.ui.xtream

internal object NoOpAction : () -> Unit {
    override fun invoke() {
    }
}
