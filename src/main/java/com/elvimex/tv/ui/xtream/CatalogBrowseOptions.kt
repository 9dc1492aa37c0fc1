/*
 * Builds the browse chrome for a movie and series catalog: a vertical position indicator beside a
 * grid, view and sort buttons that open a dialog menu, sorting helpers and a list-row layout. The
 * indicator turns either page numbers or the grid's live layout into two fractions, then animates
 * a thumb toward them. The two buttons share one `menu` state; closing the menu records which
 * button opened it, and an effect then gives focus back to that button one frame later. Movie and
 * series lists are both sorted by one generic comparator builder that takes selector functions.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.elvimex.tv.R
import com.elvimex.tv.data.xtream.XtreamMovie
import com.elvimex.tv.data.xtream.XtreamSeries
import com.elvimex.tv.ui.theme.MacawText
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawBorder
import com.elvimex.tv.ui.theme.MacawFocusContent
import com.elvimex.tv.ui.theme.MacawMuted
import com.elvimex.tv.ui.theme.MacawPaper
import com.elvimex.tv.ui.theme.MacawPanel
import com.elvimex.tv.ui.theme.MacawPanelStrong
import kotlin.comparisons.then

/**
 * Draws nothing when there is nothing to scroll; otherwise shows a 14dp column with a chevron, a
 * track and a chevron. `tag` prefixes the test tags.
 */
@Composable
fun CatalogPositionIndicator(
    itemCount: Int,
    columns: Int,
    firstVisible: Int,
    pageSize: Int,
    gridState: LazyGridState,
    tag: String,
    modifier: Modifier = Modifier,
) {
    // The plain parameters are remember keys because they are not snapshot state. `derivedStateOf`
    // reruns when the grid state it reads changes, such as `layoutInfo` or the scroll offset.
    val metrics by remember(itemCount, columns, firstVisible, pageSize, gridState) {
        derivedStateOf {
            // Ceiling division gives the row count. For example, 10 items in 4 columns gives 13 /
            // 4 = 3 rows. An empty catalog gives 0 rows and a hidden indicator.
            val totalRows = (itemCount + columns - 1) / columns
            if (totalRows <= 0) {
                CatalogPositionMetrics(
                    visible = false,
                    visibleFraction = 1f,
                    positionFraction = 0f,
                )
            } else if (pageSize > 0) {
                // Paged catalogs: the thumb tracks the current page.
                val pageCount = (itemCount + pageSize - 1) / pageSize
                // Paged example: 95 items with pageSize 20 give 5 pages and a thumb one fifth of
                // the track. firstVisible 40 gives page 40 / 20 = 2 (integer division), and 2 / 4
                // = 0.5 puts the thumb halfway. A single page hides the indicator.
                CatalogPositionMetrics(
                    visible = pageCount > 1,
                    visibleFraction = (1f / pageCount).coerceIn(0f, 1f),
                    positionFraction =
                        if (pageCount > 1) (firstVisible / pageSize).toFloat() / (pageCount - 1)
                        else 0f,
                )
            } else {
                val layout = gridState.layoutInfo
                val visibleItems = layout.visibleItemsInfo
                val startOffset = layout.viewportStartOffset
                val endOffset = layout.viewportEndOffset
                // Counts only rows whose items lie wholly inside the viewport, so partly clipped
                // rows don't enlarge the thumb. The minimum of 1 keeps the fraction and the
                // divisor below from reaching zero.
                val fullyVisibleRows = visibleItems
                    .filter {
                        it.offset.y >= startOffset &&
                            it.offset.y + it.size.height <= endOffset
                    }
                    .map { it.index / columns }
                    .distinct()
                    .size
                    .coerceAtLeast(1)
                // Falls back to row 0 when no items are laid out yet.
                val firstVisibleRow = visibleItems.minOfOrNull { it.index / columns } ?: 0
                val firstRowHeight =
                    visibleItems.firstOrNull()?.size?.height?.coerceAtLeast(1) ?: 1
                // Adds the scrolled part of the first item as a fraction of a row. For example,
                // row 3, offset 60px and height 240px give 3.25. The height is at least 1, so this
                // never divides by zero.
                val visibleRowPosition =
                    firstVisibleRow + gridState.firstVisibleItemScrollOffset.toFloat() /
                        firstRowHeight
                // Position is measured against the rows that can scroll out of view. With 20 rows
                // and 4 fully visible, 3.25 / 16 ≈ 0.2. This ratio can go past 1 near the end, and
                // the track clamps it.
                CatalogPositionMetrics(
                    visible = gridState.canScrollBackward || gridState.canScrollForward,
                    visibleFraction = (fullyVisibleRows.toFloat() / totalRows),
                    positionFraction =
                        visibleRowPosition / (totalRows - fullyVisibleRows).coerceAtLeast(1),
                )
            }
        }
    }
    if (!metrics.visible) return
    Column(
        modifier =
            modifier
                .fillMaxHeight()
                .width(14.dp)
                .testTag("${tag}_position_indicator"),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CatalogPositionChevron(up = true)
        Spacer(Modifier.height(4.dp))
        // Weight makes the track fill the height left between the two chevrons.
        BoxWithConstraints(
            modifier =
                Modifier
                    .weight(1f)
                    .width(6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(MacawBorder.copy(alpha = 0.7f)),
        ) {
            // The thumb is never shorter than 28dp, so it stays visible in long catalogs. For
            // example, a 300dp track at 0.2 gives 60dp.
            val targetThumbHeight =
                (maxHeight * metrics.visibleFraction).coerceIn(28.dp, maxHeight)
            // The thumb moves over the track height minus its own height. In the example, (300 −
            // 60) × 0.5 = 120dp, so the thumb's bottom edge never passes the track.
            val targetThumbOffset =
                (maxHeight - targetThumbHeight) *
                    metrics.positionFraction.coerceIn(0f, 1f)
            // Both size and offset ease over 180ms, so a page jump slides the thumb instead of
            // snapping it.
            val thumbHeight by animateDpAsState(
                targetValue = targetThumbHeight,
                animationSpec = tween(durationMillis = 180),
                label = "catalogThumbHeight",
            )
            val thumbOffset by animateDpAsState(
                targetValue = targetThumbOffset,
                animationSpec = tween(durationMillis = 180),
                label = "catalogThumbOffset",
            )
            Box(
                modifier =
                    Modifier
                        .offset(y = thumbOffset)
                        .fillMaxWidth()
                        .height(thumbHeight)
                        .clip(RoundedCornerShape(3.dp))
                        .background(MacawAmber)
                        .testTag("${tag}_position_thumb"),
            )
        }
        Spacer(Modifier.height(4.dp))
        CatalogPositionChevron(up = false)
    }
}

/**
 * Fills a 10×7dp triangle in the muted colour: apex at top centre when `up`, otherwise at bottom
 * centre.
 */
@Composable
private fun CatalogPositionChevron(up: Boolean) {
    val color = MacawMuted
    Canvas(modifier = Modifier.size(10.dp, 7.dp)) {
        val path = Path().apply {
            if (up) {
                moveTo(size.width / 2f, 0f)
                lineTo(size.width, size.height)
                lineTo(0f, size.height)
            } else {
                moveTo(0f, 0f)
                lineTo(size.width, 0f)
                lineTo(size.width / 2f, size.height)
            }
            close()
        }
        drawPath(path, color)
    }
}

/**
 * PROVIDER returns the input list unchanged. Every other case returns a new list from
 * `sortedWith`, which is stable. Titles compare case-insensitively and break ties in the date and
 * rating orders.
 */
private fun <T> sortedCatalog(
    items: List<T>,
    sort: CatalogSort,
    title: (T) -> String,
    added: (T) -> Long,
    rating: (T) -> Double?,
): List<T> {
    val byTitle = compareBy<T, String>(String.CASE_INSENSITIVE_ORDER) { title(it) }
    // NaN and infinite ratings become null. In a descending order, nulls sort after every real
    // value, so unusable ratings end up last.
    fun finiteRating(value: Double?) = value?.takeIf { it.isFinite() }
    return when (sort) {
        CatalogSort.PROVIDER -> items
        CatalogSort.TITLE_ASC -> items.sortedWith(byTitle)
        // Swapping the arguments reverses the case-insensitive title order.
        CatalogSort.TITLE_DESC -> items.sortedWith(Comparator { a, b -> byTitle.compare(b, a) })
        CatalogSort.NEWEST ->
            items.sortedWith(
                compareByDescending<T> { added(it) }.then(byTitle),
            )
        CatalogSort.RATING ->
            items.sortedWith(
                compareByDescending<T> { finiteRating(rating(it)) }.then(byTitle),
            )
    }
}

/**
 * A missing added time becomes 0, which puts undated movies after any positive timestamp under
 * NEWEST.
 */
fun sortMovies(items: List<XtreamMovie>, sort: CatalogSort): List<XtreamMovie> =
    sortedCatalog(items, sort, movieNameSelector, { movieAddedAtSelector(it) ?: 0 }, movieRatingSelector)

/**
 * Series use their last-modified time as the date key, with the same 0 fallback for missing
 * values.
 */
fun sortSeries(items: List<XtreamSeries>, sort: CatalogSort): List<XtreamSeries> =
    sortedCatalog(items, sort, seriesNameSelector, { seriesLastModifiedSelector(it) ?: 0 }, seriesRatingSelector)

/**
 * `menu` is "view", "sort" or null. `recentlySynced` relabels the NEWEST sort as "Recently
 * updated" on the button and in the menu.
 */
@Composable
fun CatalogBrowseControls(
    view: CatalogView,
    sort: CatalogSort,
    onView: (CatalogView) -> Unit,
    onSort: (CatalogSort) -> Unit,
    viewRequester: FocusRequester,
    sortRequester: FocusRequester,
    onUp: () -> Unit,
    onDown: () -> Unit,
    onLeft: () -> Unit,
    tag: String,
    recentlySynced: Boolean = false,
) {
    var menu by remember { mutableStateOf<String?>(null) }
    var returnFocusTo by remember { mutableStateOf<String?>(null) }
    // Once the menu has closed, wait a frame and give focus back to the control that opened it.
    LaunchedEffect(menu, returnFocusTo) {
        // The effect reruns whenever `menu` or `returnFocusTo` changes. It acts only once a target
        // is pending and the menu is closed.
        val target = returnFocusTo ?: return@LaunchedEffect
        if (menu != null) return@LaunchedEffect
        withFrameNanos {}
        if (target == "view") viewRequester.requestFocus() else sortRequester.requestFocus()
        // Clearing the target stops a later rerun from pulling focus back again.
        returnFocusTo = null
    }
    // The opener must be copied into `returnFocusTo` before `menu` is nulled, or the effect would
    // have no target.
    fun closeMenu() {
        returnFocusTo = menu
        menu = null
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        MacawText("View", color = MacawMuted, fontSize = 10.sp, lineHeight = 14.sp)
        // Pressing right on View moves to Sort. Sort's left goes back to View, and its right does
        // nothing.
        CatalogControl(view.label, viewRequester, { menu = "view" }, onUp, onDown, onLeft, { sortRequester.requestFocus() }, "${tag}_view", Modifier.width(120.dp), caption = "View")
        Spacer(Modifier.width(3.dp))
        MacawText("Sort", color = MacawMuted, fontSize = 10.sp, lineHeight = 14.sp)
        CatalogControl(
            if (recentlySynced && sort == CatalogSort.NEWEST) "Recently updated" else sort.label,
            sortRequester, { menu = "sort" }, onUp, onDown,
            { viewRequester.requestFocus() }, {}, "${tag}_sort", Modifier.width(116.dp), caption = "Sort",
        )
    }
    if (menu != null) {
        val isView = menu == "view"
        val labels =
            if (isView) CatalogView.entries.map { it.label }
            else {
                CatalogSort.entries.map {
                    if (recentlySynced && it == CatalogSort.NEWEST) "Recently updated" else it.label
                }
            }
        // Ordinals line up with the `entries` order used to build `labels`, so `selected` indexes
        // the checked option.
        val selected = if (isView) view.ordinal else sort.ordinal
        // Keyed on `menu`, so switching between the view and sort menus builds a fresh requester
        // for each option.
        val optionRequesters = remember(menu) { List(labels.size) { FocusRequester() } }
        Dialog(onDismissRequest = { closeMenu() }) {
            Column(
                Modifier.width(360.dp).clip(RoundedCornerShape(16.dp))
                    .background(MacawPanel).border(1.dp, MacawBorder, RoundedCornerShape(16.dp))
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                MacawText(if (isView) "VIEW" else "SORT", color = MacawPaper, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // Up and down walk the options and stop at either end. Left and right are consumed
                // with no action, so focus stays inside the dialog.
                labels.forEachIndexed { index, label ->
                    CatalogControl(
                        label = (if (index == selected) "✓  " else "") + label,
                        requester = optionRequesters[index],
                        onClick = { if (isView) onView(CatalogView.entries[index]) else onSort(CatalogSort.entries[index]); closeMenu() },
                        onUp = { if (index > 0) optionRequesters[index - 1].requestFocus() },
                        onDown = { if (index < labels.lastIndex) optionRequesters[index + 1].requestFocus() },
                        onLeft = {}, onRight = {},
                        testTag = "${tag}_${if (isView) "view" else "sort"}_option_$index",
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            // When the dialog opens, the current choice takes focus. `getOrNull` skips the request
            // if the index is out of range.
            LaunchedEffect(Unit) { optionRequesters.getOrNull(selected)?.requestFocus() }
        }
    }
}

/**
 * A focusable, clickable box. Arrow keys are caught in the preview phase on key-down and consumed,
 * so default focus movement never sees them; other keys and key-up events pass through. A non-null
 * `caption` gives the compact bordered style with a dropdown chevron and the spoken description
 * "caption: label".
 */
@Composable
private fun CatalogControl(
    label: String,
    requester: FocusRequester,
    onClick: () -> Unit,
    onUp: () -> Unit,
    onDown: () -> Unit,
    onLeft: () -> Unit,
    onRight: () -> Unit,
    testTag: String,
    modifier: Modifier = Modifier,
    caption: String? = null,
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(if (caption == null) 8.dp else 6.dp)
    val content = if (focused) MacawFocusContent else MacawPaper
    Box(
        modifier = modifier.focusRequester(requester)
            .onFocusChanged { focused = it.isFocused }
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (event.key) {
                    Key.DirectionUp -> onUp(); Key.DirectionDown -> onDown()
                    Key.DirectionLeft -> onLeft(); Key.DirectionRight -> onRight()
                    else -> return@onPreviewKeyEvent false
                }
                true
            }
            .clip(shape).clickable(onClick = onClick)
            .background(if (focused) MacawAmber else MacawPanelStrong)
            .then(caption?.let { Modifier.border(1.dp, if (focused) MacawAmber else MacawBorder, shape)
                .semantics(mergeDescendants = false) { contentDescription = "$it: $label" } } ?: Modifier)
            .padding(horizontal = if (caption == null) 12.dp else 8.dp, vertical = if (caption == null) 9.dp else 6.dp)
            .testTag(testTag),
    ) {
        if (caption == null) MacawText(label, color = content, fontSize = 11.sp, fontWeight = FontWeight.Bold, lineHeight = 14.sp, maxLines = 1)
        else Row(verticalAlignment = Alignment.CenterVertically) {
            MacawText(label, modifier = Modifier.weight(1f), color = content,
                fontSize = 10.sp, lineHeight = 14.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            Spacer(Modifier.width(6.dp))
            Image(painterResource(R.drawable.ic_chevron_down), null, Modifier.size(11.dp), colorFilter = ColorFilter.tint(content))
        }
    }
}

/**
 * `artwork` receives a ready-sized modifier: 34dp wide and `rowHeight` − 10dp tall, clamped to
 * 1..48dp. The default 60dp gives 50, clamped to 48, and a 40dp row gives 30.
 */
@Composable
fun CatalogListContents(
    title: String,
    metadata: String,
    inMyList: Boolean,
    isNew: Boolean,
    rowHeight: Dp = 60.dp,
    artwork: @Composable (Modifier) -> Unit,
) {
    Row(Modifier.fillMaxWidth().height(rowHeight).padding(5.dp), verticalAlignment = Alignment.CenterVertically) {
        artwork(Modifier.width(34.dp).height((rowHeight - 10.dp).coerceIn(1.dp, 48.dp)).clip(RoundedCornerShape(4.dp)))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            MacawText(
                title, color = MacawPaper, fontSize = 12.sp, lineHeight = 14.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 2,
            )
            // Blank metadata is dropped and the other parts are joined. For example, "2021", new
            // and in the list give "2021  •  NEW  •  ★ MY LIST".
            MacawText(
                listOfNotNull(metadata.takeIf { it.isNotBlank() }, "NEW".takeIf { isNew }, "★ MY LIST".takeIf { inMyList }).joinToString("  •  "),
                color = MacawMuted, fontSize = 10.sp, lineHeight = 12.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
        }
    }
}
