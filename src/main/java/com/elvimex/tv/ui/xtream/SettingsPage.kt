/*
 * The settings screens that the settings navigation can show, starting from ROOT.
 */
package com.elvimex.tv.ui.xtream

internal enum class SettingsPage {
    ROOT,
    PLAYLIST,
    SERVERS,
    EDITOR,
    EPG,
    PARENTAL,
    LANGUAGE,
    THEME,
}
