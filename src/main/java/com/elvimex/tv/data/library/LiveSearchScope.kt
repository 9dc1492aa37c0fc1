/*
 * Whether live search matches channel names alone or also current programs.
 */
package com.elvimex.tv.data.library

enum class LiveSearchScope {
    CHANNEL_NAMES_ONLY,
    CHANNEL_NAMES_AND_CURRENT_PROGRAMS,
}
