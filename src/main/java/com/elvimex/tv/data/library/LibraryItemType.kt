/*
 * Kinds of library item, each paired with a fixed storage name.
 */
package com.elvimex.tv.data.library

enum class LibraryItemType(val storageName: String) {
    CHANNEL("channel"),
    MOVIE("movie"),
    SERIES("series"),
    RECORDING("recording"),
}
