/*
 * Builds a lambda that chooses one focus destination for a channel: the reorder cell if shown,
 * else the locked premium prompt, else the first upcoming program.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.ui.focus.FocusRequester

import com.elvimex.tv.data.xtream.XtreamChannel

@Suppress("FunctionName")
internal fun ReorderOrProgramFocusAction(
    channel: XtreamChannel,
    showReorder: Boolean,
    epgLocked: Boolean,
    lockedPremiumFocusRequester: FocusRequester,
    upcoming: List<IndexedProgram>,
    onMoveToTarget: (GuideFocusTarget) -> Unit,
): () -> Unit = {
    when {
        showReorder -> onMoveToTarget(GuideFocusTarget.Reorder(channel.id))
        epgLocked -> lockedPremiumFocusRequester.requestFocus()
        // When neither flag is set and upcoming is empty, the lambda does nothing.
        upcoming.isNotEmpty() -> {
            onMoveToTarget(GuideFocusTarget.Program(GuideProgramKey(channel.id, upcoming.first().program.id)))
        }
    }
}
