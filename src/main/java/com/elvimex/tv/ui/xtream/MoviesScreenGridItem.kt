/*
 * Renders one cell of the movie catalog grid and links it to screen-wide state. The grid index is
 * turned into a position in the whole visible list, so the D-pad move actions can step across page
 * boundaries. Those actions, like focusMovieAt, share pageStartState and the movieRequesters map,
 * which is keyed by movie id. focusMovieAt sets the page start first, then scrolls and requests
 * focus inside a coroutine.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.elvimex.tv.data.library.LibraryPreferencesSnapshot
import com.elvimex.tv.data.xtream.XtreamCategory
import com.elvimex.tv.data.xtream.XtreamMovie

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Built with the screen's state; invoke is called once per grid item, and every callback it builds
 * reads this shared state.
 */
internal class MoviesScreenGridItem(
  private val items: List<XtreamMovie>,
  private val pageSize: Int,
  private val movieRequesters: MutableMap<Int, FocusRequester>,
  private val catalogHeight: Dp,
  private val compactPosterHeight: Dp,
  private val savedLockedCategoryIds: Set<String>,
  private val newlyAddedMovieIds: Set<Int>,
  private val selectedMovieState: MutableState<XtreamMovie?>,
  private val openedMovieState: MutableState<XtreamMovie?>,
  private val columns: Int,
  private val visibleCategories: List<XtreamCategory>,
  private val selectedCategoryIdState: MutableState<String?>,
  private val coroutineScope: CoroutineScope,
  private val categoryRequesters: MutableMap<String, FocusRequester>,
  private val categoryState: LazyListState,
  private val visibleMovies: List<XtreamMovie>,
  private val pageStartState: MutableState<Int>,
  private val gridState: LazyGridState,
  private val viewModeState: MutableState<CatalogView>,
  private val librarySnapshotState: MutableState<LibraryPreferencesSnapshot>,
  private val recentlyWatchedDelete: FocusRequester,
  private val viewControl: FocusRequester,
) {
  @Composable
  operator fun invoke(
    itemScope: LazyGridItemScope,
    index: Int,
  ) {
    with(itemScope) {
      val movie = items[index]
      // Position in the whole visible list, not only on the current page
      val movieIndex = index + if (pageSize < 1) 0 else pageStartState.value
      // The requester is kept in movieRequesters under the movie id, so the move actions and
      // focusMovieAt can focus this card by id.
      val focusRequester = registeredMovieFocusRequester(movieRequesters, movie.id)
      val isList = viewModeState.value == CatalogView.LIST
      // List mode fits five rows into the catalog height less 32dp, with 6dp taken per row, and
      // never below 1dp; catalogHeight 532dp gives 500/5 - 6 = 94dp.
      val posterHeight = if (isList) ((catalogHeight - 32.dp) / 5f - 6.dp).coerceAtLeast(1.dp) else compactPosterHeight
      // Movies whose category is in savedLockedCategoryIds never show as favorites; favorite ids
      // are stored as strings, so the int id is converted.
      val isFavorite = movie.categoryId !in savedLockedCategoryIds && librarySnapshotState.value.favoriteIds.contains(movie.id.toString())
      val isNewlyAdded = movie.id in newlyAddedMovieIds
      // Keying remember on the state and the movie rebuilds the callback when the cell is reused
      // for another movie.
      val onSelect: () -> Unit = remember(selectedMovieState, movie) { SelectMovie(movie, selectedMovieState) }
      val onOpen: () -> Unit =
        remember(selectedMovieState, movie, openedMovieState) {
          SelectAndOpenMovie(movie, selectedMovieState, openedMovieState)
        }
      // Uses the global index, so with 5 columns only positions 0 to 4 count as the top row, and
      // no row on a later page does.
      val isTopRow = movieIndex < columns
      // The keys cover the inputs that change position or paging, so a stale index is never used
      // after paging or filtering.
      val onLeft: () -> Unit =
        remember(
          movieIndex,
          columns,
          visibleCategories,
          selectedCategoryIdState,
          coroutineScope,
          categoryRequesters,
          categoryState,
          visibleMovies,
          pageSize,
          pageStartState,
          gridState,
          movieRequesters,
        ) {
          MovieGridMoveLeftAction(
            movieIndex,
            columns,
            visibleCategories,
            coroutineScope,
            selectedCategoryIdState,
            categoryRequesters,
            categoryState,
            visibleMovies,
            pageSize,
            gridState,
            pageStartState,
            movieRequesters,
          )
        }
      val onRight: () -> Unit =
        remember(
          movieIndex,
          columns,
          coroutineScope,
          visibleMovies,
          pageSize,
          pageStartState,
          gridState,
          movieRequesters,
        ) {
          MovieGridMoveRightAction(movieIndex, columns, coroutineScope, visibleMovies, pageSize, gridState, pageStartState, movieRequesters)
        }
      val onUp: () -> Unit =
        remember(
          movieIndex,
          columns,
          selectedCategoryIdState,
          coroutineScope,
          visibleMovies,
          pageSize,
          pageStartState,
          gridState,
          movieRequesters,
        ) {
          MovieGridMoveUpAction(
            movieIndex,
            columns,
            recentlyWatchedDelete,
            viewControl,
            coroutineScope,
            selectedCategoryIdState,
            visibleMovies,
            pageSize,
            gridState,
            pageStartState,
            movieRequesters,
          )
        }
      val onDown: () -> Unit =
        remember(
          movieIndex,
          columns,
          visibleMovies,
          coroutineScope,
          pageSize,
          pageStartState,
          gridState,
          movieRequesters,
        ) {
          MovieGridMoveDownAction(movieIndex, columns, visibleMovies, coroutineScope, pageSize, gridState, pageStartState, movieRequesters)
        }
      // The card gets only plain values and callbacks; all navigation logic lives in the move
      // actions built above.
      MoviePosterCard(
        movie = movie,
        isList = isList,
        posterHeight = posterHeight,
        isFavorite = isFavorite,
        isNewlyAdded = isNewlyAdded,
        focusRequester = focusRequester,
        onSelect = onSelect,
        onOpen = onOpen,
        isTopRow = isTopRow,
        onLeft = onLeft,
        onRight = onRight,
        onUp = onUp,
        onDown = onDown,
      )
    }
  }
}

// Focuses the movie at [target] in the visible list, switching page when needed; false when out of range.
internal fun focusMovieAt(
  target: Int,
  coroutineScope: CoroutineScope,
  visibleMovies: List<XtreamMovie>,
  pageSize: Int,
  gridState: LazyGridState,
  pageStartState: MutableState<Int>,
  movieRequesters: Map<Int, FocusRequester>,
): Boolean {
  // A target outside the visible list leaves paging and focus as they are and reports false, so
  // the caller can try another route.
  if (target !in visibleMovies.indices) return false
  // Rounds down to the start of the target's page; pageSize 20 and target 45 give page start 40
  // and grid index 5.
  val pageStart = if (pageSize > 0) target / pageSize * pageSize else 0
  // Page start is set before the coroutine runs, so the grid can recompose with the new page
  // before it scrolls.
  pageStartState.value = pageStart
  coroutineScope.launch {
    gridState.scrollToItem(target - pageStart)
    // No focus request is made if no requester is registered for that movie id.
    movieRequesters[visibleMovies[target].id]?.requestFocus()
  }
  return true
}
