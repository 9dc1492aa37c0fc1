/*
 * When invoked, either focuses the locked-premium placeholder or moves guide focus to the
 * channel's first upcoming program.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.ui.focus.FocusRequester
import com.elvimex.tv.data.xtream.XtreamChannel

internal class LockedOrFirstProgramAction(
    private val epgLocked: Boolean,
    private val lockedPremiumFocusRequester: FocusRequester,
    private val upcoming: List<IndexedProgram>,
    private val onMoveToTarget: (GuideFocusTarget) -> Unit,
    private val channel: XtreamChannel,
) : () -> Unit {
    override fun invoke() {
        // A locked EPG takes priority over programs; when unlocked with no upcoming programs,
        // invoking does nothing.
        when {
            epgLocked -> lockedPremiumFocusRequester.requestFocus()
            upcoming.isNotEmpty() ->
                onMoveToTarget(
                    GuideFocusTarget.Program(
                        GuideProgramKey(channel.id, upcoming.first().program.id),
                    ),
                )
        }
    }
}
