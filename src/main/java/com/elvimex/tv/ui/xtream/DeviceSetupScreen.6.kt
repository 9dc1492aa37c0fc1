package com.elvimex.tv.ui.xtream

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

/**
 * D-pad down moves focus to this requester instead of Compose's default search.
 */
fun FocusProperties.setFocusDownTarget(requester: FocusRequester) {
    down = requester
}

fun FocusProperties.setFocusUpTarget(requester: FocusRequester) {
    up = requester
}
