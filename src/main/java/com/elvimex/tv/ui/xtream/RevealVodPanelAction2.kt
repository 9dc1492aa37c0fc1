/*
 * Packages revealPanel with the panel-visibility and interaction-revision states as a no-argument
 * callback.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState

internal class RevealVodPanelAction2(
    private val panelVisible: MutableState<Boolean>,
    private val interactionRevision: MutableState<Int>,
) : () -> Unit {
    override fun invoke() { revealPanel(panelVisible, interactionRevision) }
}
