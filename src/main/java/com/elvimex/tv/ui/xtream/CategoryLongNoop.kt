/*
 * Accepts a Long and ignores it, for callbacks that need no action.
 */
package com.elvimex.tv.ui.xtream

private object CategoryLongNoop : (Long) -> Unit {
    override fun invoke(value: Long) = Unit
}
