package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamCredentials

/**
 * A quick-login button on the setup screen: its label, the credentials it fills in and connects
 * with, and the test tag of its button.
 */
internal data class QuickLoginPreset(
    val label: String,
    val credentials: XtreamCredentials,
    val testTag: String,
)
