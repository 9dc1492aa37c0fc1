/*
 * Holds a category list and a channel list together as one value.
 */
package com.elvimex.tv.data.xtream

data class XtreamCatalog(
    val categories: List<XtreamCategory>,
    val channels: List<XtreamChannel>,
)
