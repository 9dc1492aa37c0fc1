/*
 * Pairs the current settings with a callback that receives replacement settings. By default that
 * callback is a no-op.
 */
package com.elvimex.tv.ui.theme

data class MacawSettingsController(
    val settings: MacawAppSettings = MacawAppSettings(),
    val update: (MacawAppSettings) -> Unit = {}
)
