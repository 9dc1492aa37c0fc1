/*
 * Three dialog action styles: PRIMARY, SECONDARY and QUIET.
 */
package com.elvimex.tv.ui.xtream

enum class MacawDialogActionStyle {
    PRIMARY,
    SECONDARY,
    QUIET
}
