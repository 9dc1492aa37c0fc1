/*
 * No-op frame callback; withFrameNanos with it only awaits the next frame.
 */
package com.elvimex.tv.ui.xtream

internal data object EmptyFrameCallback : (Long) -> Unit {
    override fun invoke(frameTimeNanos: Long) = Unit
}
