/*
 * Moves pending focus one program back, and index 0 stays 0.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState

internal fun requestPreviousProgramFocus(index: Int, pendingProgramFocus: MutableState<Int?>) {
    pendingProgramFocus.value = (index - 1).coerceAtLeast(0)
}
