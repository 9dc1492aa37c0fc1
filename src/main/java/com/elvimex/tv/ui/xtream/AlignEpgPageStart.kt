/*
 * Snaps the guide page start to the 24-channel block containing the first visible channel; index
 * 50 gives 48.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState

internal fun alignEpgPageStart(firstVisibleChannelIndex: Int, epgPageStartState: MutableState<Int>) {
    // Round down to a multiple of 24.
    writeEpgPageStart(
        epgPageStartState = epgPageStartState,
        value = firstVisibleChannelIndex / 24 * 24
    )
}
