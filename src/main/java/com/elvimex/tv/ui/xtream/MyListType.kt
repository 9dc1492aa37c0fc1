/*
 * Pairs each of the three list kinds with its matching LibraryItemType.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.library.LibraryItemType

internal enum class MyListType(val libraryType: LibraryItemType) {
  CHANNELS(LibraryItemType.CHANNEL),
  MOVIES(LibraryItemType.MOVIE),
  SERIES(LibraryItemType.SERIES),
}
