/*
 * Draws one channel row of a live TV guide: the channel cell, an optional favorite button, an
 * optional reorder button, then a strip of program cells across the timeline window. Each cell's
 * FocusRequester is stored in a map owned by the caller, keyed by channel id or by
 * GuideProgramKey, so the D-pad actions built for neighbouring rows can move focus into this row.
 * Those actions are created inside remember blocks whose keys list every input they capture, so an
 * action is rebuilt whenever any of its inputs changes. Program cells and gap spacers get Row
 * weights in seconds, which makes each width proportional to the time it covers.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.elvimex.tv.data.xtream.XtreamChannel
import com.elvimex.tv.data.xtream.XtreamProgram
import com.elvimex.tv.ui.theme.MacawAppSettings

import kotlinx.coroutines.CoroutineScope

/**
 * Composes the row for items[index], while navigation actions use the separate channels list and
 * index. An index outside items throws IndexOutOfBoundsException from the lookup below.
 */
@Composable
internal fun LiveGuideChannelRow(
    items: List<XtreamChannel>,
    index: Int,
    channelFocusRequesters: MutableMap<Int, FocusRequester>,
    favoriteFocusRequesters: MutableMap<Int, FocusRequester>,
    reorderFocusRequesters: MutableMap<Int, FocusRequester>,
    rowHeight: Dp,
    programs: Map<Int, List<XtreamProgram>>,
    timelineStartSeconds: Long,
    timelineEndSeconds: Long,
    guideAppearance: MacawAppSettings,
    playingChannelId: Int?,
    reorderingChannelId: Int?,
    onChannelFocused: (XtreamChannel) -> Unit,
    onChannelClicked: (XtreamChannel) -> Unit,
    onMoveToCategory: () -> Unit,
    showFavorites: Boolean,
    onMoveToTarget: (GuideFocusTarget) -> Unit,
    showReorder: Boolean,
    epgLocked: Boolean,
    lockedPremiumFocusRequester: FocusRequester,
    onMoveAboveFirstRow: (GuideFocusTarget) -> Unit,
    listState: LazyListState,
    channels: List<XtreamChannel>,
    programFocusRequesters: MutableMap<GuideProgramKey, FocusRequester>,
    coroutineScope: CoroutineScope,
    favoriteChannelIds: Set<String>,
    onFavoriteFocused: (XtreamChannel) -> Unit,
    onFavoriteClicked: (XtreamChannel) -> Unit,
    onReorderFocused: (XtreamChannel) -> Unit,
    onReorderClicked: (XtreamChannel) -> Unit,
    visibleWindowSeconds: Long,
    nowEpochSeconds: Long,
    onProgramFocused: (XtreamChannel, XtreamProgram?, GuideProgramKey) -> Unit,
    epgWindowOffset: Int,
    baseTimelineStartSeconds: Long,
    onMoveEpgWindow: (Int, GuideProgramKey) -> Unit,
    visibleHours: Int
) {
    val channel = items[index]
    // Requesters are fetched per channel id from the shared maps, so the focus actions of other
    // rows can address this row's cells by id alone.
    val channelFocusRequester = registeredFocusRequester(channelFocusRequesters, channel.id)
    val favoriteFocusRequester = registeredFocusRequester(favoriteFocusRequesters, channel.id)
    val reorderFocusRequester = registeredFocusRequester(reorderFocusRequesters, channel.id)
    // allPrograms is the channel's full indexed schedule and channelPrograms keeps only entries
    // overlapping the current window. The move-left and move-right actions get both lists,
    // together with the window offset and the base start, when moving past the visible strip.
    val allPrograms = indexedPrograms(programs, channel.id)
    val channelPrograms = allPrograms
        .filter { it.program.overlaps(timelineStartSeconds, timelineEndSeconds) }

    // The row has a fixed rowHeight and full width, so the weighted timeline children share
    // whatever width remains after the fixed-width cells and spacers.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(rowHeight),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Both ids are nullable, so a null playing or reordering id never matches any channel.
        val isPlaying = playingChannelId == channel.id
        val isReorderTarget = reorderingChannelId == channel.id
        // Keying remember on the callback and the channel keeps the same action instance across
        // recompositions until one of them changes.
        val onFocused = remember(onChannelFocused, channel) { FocusChannelAction(onChannelFocused, channel) }
        val onClick = remember(onChannelClicked, channel) { ChannelClickAction(channel, onChannelClicked) }
        // The key list has to name every value passed to GuideRowKeyHandler. Leaving one out would
        // keep a handler built from stale values, for example an old index or program list after
        // scrolling.
        val channelKeyHandler =
            remember(
                reorderingChannelId,
                onMoveToCategory,
                showFavorites,
                onMoveToTarget,
                channel,
                showReorder,
                epgLocked,
                lockedPremiumFocusRequester,
                channelPrograms,
                index,
                onMoveAboveFirstRow,
                listState,
                channels,
                channelFocusRequesters,
                favoriteFocusRequesters,
                reorderFocusRequesters,
                programFocusRequesters,
                coroutineScope
            ) {
                GuideRowKeyHandler(
                    channel = channel,
                    showFavorites = showFavorites,
                    showReorder = showReorder,
                    epgLocked = epgLocked,
                    lockedPremiumFocusRequester = lockedPremiumFocusRequester,
                    upcoming = channelPrograms,
                    index = index,
                    onMoveToTarget = onMoveToTarget,
                    onMoveAboveFirstRow = onMoveAboveFirstRow,
                    channels = channels,
                    listState = listState,
                    channelFocusRequesters = channelFocusRequesters,
                    favoriteFocusRequesters = favoriteFocusRequesters,
                    reorderFocusRequesters = reorderFocusRequesters,
                    programFocusRequesters = programFocusRequesters,
                    reorderingChannelId = reorderingChannelId,
                    onMoveToCategory = onMoveToCategory,
                    scope = coroutineScope
                )
            }
        // onPreviewKeyEvent lets the row handler see D-pad keys before the channel cell's own
        // handling does.
        GuideChannelCell(
            channel = channel,
            showLogos = guideAppearance.showChannelLogos,
            showChannelNumbers = guideAppearance.showChannelNumbers,
            isPlaying = isPlaying,
            isReorderActive = isReorderTarget,
            onFocus = onFocused,
            onOpen = onClick,
            modifier = Modifier
                .focusRequester(channelFocusRequester)
                .onPreviewKeyEvent(channelKeyHandler)
        )
        // The favorite column appears only when showFavorites is set, with a 3 dp gap after the
        // channel cell.
        if (showFavorites) {
            Spacer(modifier = Modifier.width(3.dp))
            // Favorite ids are kept as strings, so the numeric channel id is converted first;
            // channel 42 counts as a favorite only if "42" is in the set.
            val isFavorite = favoriteChannelIds.contains(channel.id.toString())
            // Only the top row sets this flag, which is passed as blockRepeatedUp so that button
            // treats held Up differently on index 0.
            val isFirstFocusableRow = index == 0
            GuideFavoriteButton(
                isFavorite = isFavorite,
                requester = favoriteFocusRequester,
                onFocus = remember(onFavoriteFocused, channel) {
                    FavoriteFocusAction(
                        channel,
                        onFavoriteFocused
                    )
                },
                onClick = remember(onFavoriteClicked, channel) {
                    FavoriteClickAction(
                        channel,
                        onFavoriteClicked
                    )
                },
                blockRepeatedUp = isFirstFocusableRow,
                onMoveLeft = remember(onMoveToTarget, channel) {
                    ChannelFocusAction(
                        channel,
                        onMoveToTarget
                    )
                },
                onMoveRight = remember(showReorder, onMoveToTarget, channel, epgLocked, lockedPremiumFocusRequester, channelPrograms) {
                    ReorderOrProgramFocusAction(
                        channel,
                        showReorder,
                        epgLocked,
                        lockedPremiumFocusRequester,
                        channelPrograms,
                        onMoveToTarget
                    )
                },
                onMoveUp = remember(index, onMoveAboveFirstRow, channel, channels, listState, channelFocusRequesters, favoriteFocusRequesters, reorderFocusRequesters, programFocusRequesters, onMoveToTarget, coroutineScope) {
                    FavoriteRowUpAction(channel, index, channels, listState, channelFocusRequesters, favoriteFocusRequesters, reorderFocusRequesters, programFocusRequesters, onMoveToTarget, onMoveAboveFirstRow, coroutineScope)
                },
                onMoveDown = remember(index, channels, listState, channelFocusRequesters, favoriteFocusRequesters, reorderFocusRequesters, programFocusRequesters, onMoveToTarget, coroutineScope) {
                    FavoriteRowDownAction(index, channels, listState, channelFocusRequesters, favoriteFocusRequesters, reorderFocusRequesters, programFocusRequesters, onMoveToTarget, coroutineScope)
                },
                modifier = Modifier.testTag("guide_favorite_${channel.id}")
            )
        }
        // The reorder column appears only when showReorder is set, after its own 3 dp gap.
        if (showReorder) {
            Spacer(modifier = Modifier.width(3.dp))
            val isFirstFocusableRow = index == 0
            GuideReorderButton(
                moving = isReorderTarget,
                focusRequester = reorderFocusRequester,
                onFocused = remember(onReorderFocused, channel) {
                    ReorderFocusAction(
                        onReorderFocused,
                        channel
                    )
                },
                onClick = remember(onReorderClicked, channel) {
                    ReorderClickAction(
                        onReorderClicked,
                        channel
                    )
                },
                consumeInitialUpRepeat = isFirstFocusableRow,
                onLeft = remember(onMoveToTarget, showFavorites, channel) {
                    MoveToTargetAction(
                        onMoveToTarget,
                        showFavorites,
                        channel
                    )
                },
                onRight = remember(epgLocked, lockedPremiumFocusRequester, channelPrograms, onMoveToTarget, channel) {
                    LockedOrFirstProgramAction(
                        epgLocked,
                        lockedPremiumFocusRequester,
                        channelPrograms,
                        onMoveToTarget,
                        channel
                    )
                },
                onUp = remember(reorderingChannelId, channel, index, onMoveAboveFirstRow, channels, listState, channelFocusRequesters, favoriteFocusRequesters, reorderFocusRequesters, programFocusRequesters, onMoveToTarget, coroutineScope) {
                    ChannelRowFocusUpAction(reorderingChannelId, channel, index, channels, listState, channelFocusRequesters, favoriteFocusRequesters, reorderFocusRequesters, programFocusRequesters, onMoveToTarget, onMoveAboveFirstRow, coroutineScope)
                },
                onDown = remember(reorderingChannelId, channel, index, channels, listState, channelFocusRequesters, favoriteFocusRequesters, reorderFocusRequesters, programFocusRequesters, onMoveToTarget, coroutineScope) {
                    ChannelRowFocusDownAction(reorderingChannelId, channel, index, channels, listState, channelFocusRequesters, favoriteFocusRequesters, reorderFocusRequesters, programFocusRequesters, onMoveToTarget, coroutineScope)
                },
                modifier = Modifier.testTag("guide_reorder_${channel.id}")
            )
        }
        // A fixed 6 dp gap separates the fixed-width cells from the weighted timeline.
        Spacer(modifier = Modifier.width(6.dp))
        // When the EPG is locked or nothing overlaps the window, one empty cell weighted by
        // visibleWindowSeconds fills the whole timeline area.
        if (epgLocked || channelPrograms.isEmpty()) {
            EmptyProgramCell(
                modifier = Modifier.weight(visibleWindowSeconds.toFloat())
            )
        } else {
            // Cells are weighted by their visible duration; gaps are filled with spacers.
            var cursor = timelineStartSeconds
            // cursor marks the last second already drawn. For a window from 1000 to 4600 with
            // programs 1600–2800 and 2500–4000, the first program adds a 600 spacer and a 1200
            // cell. The second program starts at cursor 2800 and gets a 1200 cell, and a 600
            // trailing spacer closes the row, for 3600 in total.
            channelPrograms.forEachIndexed { programIndex, indexedProgram ->
                val program = indexedProgram.program
                // Start and end are clamped to the window so programs that began earlier or run
                // past the end take only their visible share.
                val visibleStart = maxOf(program.startEpochSeconds, timelineStartSeconds)
                val visibleEnd = minOf(program.endEpochSeconds, timelineEndSeconds)
                if (visibleStart > cursor) {
                    Spacer(modifier = Modifier.weight((visibleStart - cursor).toFloat()))
                }
                // Starting at the cursor trims any overlap with the previous cell, so overlapping
                // schedule entries never count the same seconds twice.
                val cellStart = maxOf(visibleStart, cursor)
                // A program fully covered by earlier cells gets no cell, no requester and no focus
                // actions.
                if (visibleEnd > cellStart) {
                    val programKey = GuideProgramKey(channel.id, program.id)
                    // getOrPut creates a requester once per channel and program key and keeps it
                    // in the caller's map. Nothing in this row removes entries.
                    val programFocusRequester = programFocusRequesters.getOrPut(programKey) { FocusRequester() }
                    // alternate is true only for the program airing now: start at or before now
                    // and end after it.
                    ProgramCell(
                        program = program,
                        alternate = program.startEpochSeconds <= nowEpochSeconds &&
                            program.endEpochSeconds > nowEpochSeconds,
                        onClick = remember(onProgramFocused, channel, program, programKey) {
                            ProgramFocusAction(onProgramFocused, channel, program, programKey)
                        },
                        focusRequester = programFocusRequester,
                        onMoveLeft = remember(programIndex, channelPrograms, onMoveToTarget, channel, epgWindowOffset, indexedProgram, allPrograms, baseTimelineStartSeconds, onMoveEpgWindow, showReorder, showFavorites) {
                            ProgramMoveLeftAction(programIndex, channelPrograms, onMoveToTarget, channel, epgWindowOffset, indexedProgram, allPrograms, baseTimelineStartSeconds, onMoveEpgWindow, showReorder, showFavorites)
                        },
                        onMoveRight = remember(programIndex, channelPrograms, onMoveToTarget, channel, indexedProgram, allPrograms, baseTimelineStartSeconds, visibleHours, epgWindowOffset, onMoveEpgWindow) {
                            ProgramMoveRightAction(programIndex, channelPrograms, onMoveToTarget, channel, indexedProgram, allPrograms, baseTimelineStartSeconds, visibleHours, epgWindowOffset, onMoveEpgWindow)
                        },
                        onMoveUp = remember(programKey, index, onMoveAboveFirstRow, program, channels, programs, timelineStartSeconds, timelineEndSeconds, listState, channelFocusRequesters, favoriteFocusRequesters, reorderFocusRequesters, programFocusRequesters, onMoveToTarget, coroutineScope) {
                            ProgramRowUpAction(index, channels, listState, channelFocusRequesters, favoriteFocusRequesters, reorderFocusRequesters, programFocusRequesters, onMoveToTarget, onMoveAboveFirstRow, coroutineScope, programKey, program, programs, timelineStartSeconds, timelineEndSeconds)
                        },
                        onMoveDown = remember(listState, channels, channelFocusRequesters, favoriteFocusRequesters, reorderFocusRequesters, programFocusRequesters, onMoveToTarget, coroutineScope, index, programs, timelineStartSeconds, timelineEndSeconds, program) {
                            ProgramRowDownAction(
                            index,
                            channels,
                            listState,
                            channelFocusRequesters,
                            favoriteFocusRequesters,
                            reorderFocusRequesters,
                            programFocusRequesters,
                            onMoveToTarget,
                            coroutineScope,
                            program,
                            programs,
                            timelineStartSeconds,
                            timelineEndSeconds
                        )
                        },
                        blockRepeatedUp = index == 0,
                        modifier = Modifier
                            .weight((visibleEnd - cellStart).toFloat())
                            .padding(horizontal = 1.dp, vertical = 0.dp)
                    )
                    // The cursor only moves forward, so a shorter program nested inside a longer
                    // one cannot pull it back.
                    cursor = maxOf(cursor, visibleEnd)
                }
            }
            // A trailing spacer fills the time after the last program, so all weights add up to
            // the full window length.
            if (cursor < timelineEndSeconds) {
                Spacer(modifier = Modifier.weight((timelineEndSeconds - cursor).toFloat()))
            }
        }
    }
}
