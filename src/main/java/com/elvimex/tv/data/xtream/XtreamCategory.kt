/*
 * Holds a category's id and display name; equality compares both fields.
 */
package com.elvimex.tv.data.xtream

data class XtreamCategory(
    val id: String,
    val name: String,
)
