/*
 * Declares three fixed server URL slots, each with a display label.
 */
package com.elvimex.tv.data.xtream

enum class PlaylistServerSlot(
    val label: String
) {
    PRIMARY("Primary URL"),
    RESERVE_1("Reserve URL 1"),
    RESERVE_2("Reserve URL 2")
}
