/*
 * Holds a tip's text together with an integer icon value.
 */
package com.elvimex.tv.ui.xtream

internal data class CategoryNavigationTip(
    val text: String,
    val icon: Int
)
