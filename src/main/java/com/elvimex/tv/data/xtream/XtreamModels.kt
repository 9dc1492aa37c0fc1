/*
 * Declares one compile-time constant, a count of eight saved playlists.
 */
package com.elvimex.tv.data.xtream

const val MAX_SAVED_PLAYLISTS = 8
