/*
 * Closed set of keyboard keys, so a when over them can be exhaustive; only Character carries a
 * string, and the other six are stateless singletons.
 */
package com.elvimex.tv.ui.xtream

internal sealed interface KeyboardKey {
    data class Character(val value: String) : KeyboardKey
    data object Clear : KeyboardKey
    data object Backspace : KeyboardKey
    data object Space : KeyboardKey
    data object Symbols : KeyboardKey
    data object Language : KeyboardKey
    data object Voice : KeyboardKey
}
