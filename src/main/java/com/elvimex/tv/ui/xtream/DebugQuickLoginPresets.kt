/*
 * Supplies no quick-login presets, so the returned list is always empty.
 */
package com.elvimex.tv.ui.xtream

internal fun debugQuickLoginPresets(): List<QuickLoginPreset> = emptyList()
