/*
 * Keyboard language choices for search, one meaning reuse of the last language.
 */
package com.elvimex.tv.data.library

enum class SearchKeyboardPreference {
    REMEMBER_LAST_USED,
    ENGLISH,
    ARABIC,
    FRENCH,
    SPANISH,
}
