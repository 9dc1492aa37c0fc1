package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.ui.theme.MacawText
import com.elvimex.tv.ui.theme.LocalMacawSettingsController
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawBorder

@Composable
private fun GuideActionRow(
    catchupFocusRequester: FocusRequester,
    settingsFocusRequester: FocusRequester,
    onOpenActiveCatchup: () -> Unit,
    onOpenGuideSettings: () -> Unit,
    onMoveDownOutOfAction: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().height(28.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CatchupGuideButton(
            catchupFocusRequester,
            settingsFocusRequester,
            onOpenActiveCatchup,
            onMoveDownOutOfAction,
            Modifier.width(132.dp).height(26.dp),
        )
        // The spacer pushes the settings button to the far end of the row.
        Spacer(Modifier.weight(1f))
        LiveGuideSettingsButton(
            settingsFocusRequester,
            catchupFocusRequester,
            onOpenGuideSettings,
            onMoveDownOutOfAction,
            Modifier.width(166.dp).height(26.dp),
        )
    }
}

@Composable
private fun GuideTimelineScale(
    hourOffset: Int,
    showFavorites: Boolean,
) {
    val settings = LocalMacawSettingsController.current.settings
    val visibleHours = settings.epgTimelineWidth.visibleHours
    // Favorite buttons appear only when both the setting and this caller allow them.
    val showFavoriteButtons = settings.showFavoriteButtons && showFavorites
    val showReorderButtons = settings.showReorderButtons
    val gridStart = guideGridStart(
        showFavoriteButtons,
        showReorderButtons,
    )
    // The start comes from the wall clock at each recomposition, then shifts by whole hours. For
    // example, an hourOffset of 2 adds 7200 seconds.
    val timelineStartEpochSeconds = roundedGuideStart(System.currentTimeMillis()) / 1000L +
        hourOffset * 3600L
    val nowEpochSeconds = rememberGuideNowEpochSeconds()
    // Position of the current time within the visible hours, 0..1 when it is on screen.
    val currentTimeOffsetRatio = (nowEpochSeconds - timelineStartEpochSeconds).toFloat() /
        (visibleHours * 3600L)
    // With 3 visible hours and now 5400 seconds after the start, the ratio is 5400 / 10800 = 0.5,
    // so the line sits halfway across. Offsets that move now off screen give a ratio outside 0..1,
    // which hides the line.
    val showCurrentTime = settings.currentTimeLineEnabled &&
        currentTimeOffsetRatio in 0f..1f
    val guideTimeAccent = guideTimeAccent(settings.theme)
    Column(
        modifier = Modifier.fillMaxWidth().height(32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().weight(1f),
            verticalAlignment = Alignment.Top,
        ) {
            // The date box takes the grid start width, which changes with the favorite and reorder
            // button flags.
            Box(
                modifier = Modifier.width(gridStart).fillMaxHeight().padding(start = 4.dp, end = 10.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                MacawText(
                    text = currentDateLabel(),
                    modifier = Modifier.testTag("epg_current_date"),
                    color = MacawAmber,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                )
            }
            // The constraints supply maxWidth, which turns the tick and current-time ratios into
            // dp offsets.
            BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxHeight()) {
                // Ticks are rebuilt only when the start, the hour count or the available width
                // changes. Width is a key because each cell width is derived from it, e.g. 600 dp
                // over 3 hours gives 200 dp cells.
                val labelTicks = remember(
                    timelineStartEpochSeconds,
                    visibleHours,
                    maxWidth,
                ) {
                    buildGuideLabelTicks(
                        startEpochSeconds = timelineStartEpochSeconds,
                        hourCount = visibleHours,
                        cellWidthDp = (maxWidth.value / visibleHours).dp,
                    )
                }
                // Each label is pushed 1.8% of the width past its tick, about 10.8 dp at 600 dp,
                // so the text starts just after the tick position.
                labelTicks.forEach { tick ->
                    MacawText(
                        text = tick.label,
                        modifier =
                            Modifier
                                .padding(start = maxWidth * (tick.startRatio + 0.018f)),
                        color = guideTimeAccent,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                }
                if (showCurrentTime) {
                    Box(
                        modifier =
                            Modifier
                                .padding(start = (maxWidth.value * currentTimeOffsetRatio.coerceIn(0f, 1f)).dp)
                                .fillMaxHeight()
                                .width(1.dp)
                                .background(MacawAmber)
                                .testTag("epg_current_time_header_line"),
                    )
                }
            }
        }
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(MacawBorder.copy(alpha = 0.8f))
                    .testTag("epg_header_divider"),
        )
    }
}
