/*
 * Moves pending focus one program forward, but not past the last.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState
import com.elvimex.tv.data.xtream.XtreamProgram

internal fun requestNextProgramFocus(
    index: Int,
    visiblePrograms: List<XtreamProgram>,
    pendingProgramFocus: MutableState<Int?>,
) {
    // For example, index 4 of 5 programs stays 4, and an empty list gives -1.
    pendingProgramFocus.value = (index + 1).coerceAtMost(visiblePrograms.lastIndex)
}
