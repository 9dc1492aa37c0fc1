/*
 * Builds the live TV section as Jetpack Compose UI: a top navigation row, a category column, a
 * preview player with programme details, an hourly EPG grid, a catch-up browser, a fullscreen
 * player, and the guide settings and PIN dialogs. LiveGuideScreen keeps the screen's state in
 * remembered MutableState objects and passes them to top-level helpers, which change them in place
 * instead of returning results. Many focus moves go through enqueueFocus, which stores a numbered
 * GuideFocusCommand; a LaunchedEffect in LiveGuideScreen then scrolls the target into view and
 * retries its focus requester frame by frame. Programme data lands in one snapshot map keyed by
 * channel id, filled page by page from the EPG repository cache or from direct short-EPG requests,
 * and trimmed to a channel budget. One LivePlayerController owns the player that the preview,
 * fullscreen and catch-up surfaces all show.
 */
@file:OptIn(ExperimentalComposeUiApi::class)

package com.elvimex.tv.ui.xtream

import android.content.Context
import android.graphics.Bitmap
import android.view.KeyEvent
import android.widget.FrameLayout
import androidx.activity.OnBackPressedDispatcher
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.elvimex.tv.R
import com.elvimex.tv.data.library.CategoryOrderPreferencesRepository
import com.elvimex.tv.data.library.CategoryOrderSection
import com.elvimex.tv.data.library.LibraryItemType
import com.elvimex.tv.data.library.LibraryPreferencesRepository
import com.elvimex.tv.data.library.LibraryPreferencesSnapshot
import com.elvimex.tv.data.library.LivePlaybackPreferencesRepository
import com.elvimex.tv.data.library.LivePlaybackSnapshot
import com.elvimex.tv.data.xtream.XtreamCatchupProgram
import com.elvimex.tv.data.xtream.XtreamCategory
import com.elvimex.tv.data.xtream.XtreamChannel
import com.elvimex.tv.data.xtream.XtreamClient
import com.elvimex.tv.data.xtream.XtreamProgram
import com.elvimex.tv.data.xtream.XtreamSession
import com.elvimex.tv.entitlement.LocalMacawEntitlementController
import com.elvimex.tv.playback.LivePlaybackFailure
import com.elvimex.tv.playback.LivePlayerController
import com.elvimex.tv.ui.theme.ChannelPreviewMode
import com.elvimex.tv.ui.theme.EpgTimelineWidth
import com.elvimex.tv.ui.theme.GuideRowSize
import com.elvimex.tv.ui.theme.LocalMacawLanguage
import com.elvimex.tv.ui.theme.LocalMacawSettingsController
import com.elvimex.tv.ui.theme.MacawAccentGold
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawBorder
import com.elvimex.tv.ui.theme.MacawControlIcon
import com.elvimex.tv.ui.theme.MacawControlSurface
import com.elvimex.tv.ui.theme.MacawEpgSurface
import com.elvimex.tv.ui.theme.MacawEpgSurfaceAlternate
import com.elvimex.tv.ui.theme.MacawEpgText
import com.elvimex.tv.ui.theme.MacawEpgTextSecondary
import com.elvimex.tv.ui.theme.MacawError
import com.elvimex.tv.ui.theme.MacawFocusContent
import com.elvimex.tv.ui.theme.MacawFocusRing
import com.elvimex.tv.ui.theme.MacawFocusSurface
import com.elvimex.tv.ui.theme.MacawFocusSurfaceContent
import com.elvimex.tv.ui.theme.MacawInk
import com.elvimex.tv.ui.theme.MacawMarqueeText
import com.elvimex.tv.ui.theme.MacawMuted
import com.elvimex.tv.ui.theme.MacawPanelStrong
import com.elvimex.tv.ui.theme.MacawPaper
import com.elvimex.tv.ui.theme.MacawSelectionSurface
import com.elvimex.tv.ui.theme.MacawSettingsController
import com.elvimex.tv.ui.theme.MacawSidebar
import com.elvimex.tv.ui.theme.MacawSurface
import com.elvimex.tv.ui.theme.MacawSurfaceElevated
import com.elvimex.tv.ui.theme.MacawTeal
import com.elvimex.tv.ui.theme.MacawText
import com.elvimex.tv.ui.theme.MacawThemeChoice
import com.elvimex.tv.ui.theme.MacawVideoOverlayBorder
import com.elvimex.tv.ui.theme.MacawVideoOverlaySurface
import com.elvimex.tv.ui.theme.MacawVideoOverlaySurfaceAlternate
import com.elvimex.tv.ui.theme.MacawVideoOverlayText
import com.elvimex.tv.ui.theme.MacawVideoOverlayTextSecondary
import com.elvimex.tv.ui.theme.translateMacawOwnedText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.NoWhenBranchMatchedException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.window.Dialog
import com.elvimex.tv.GuideFullscreenShortcut
import com.elvimex.tv.data.library.SharedPreferencesCategoryOrderPreferencesRepository
import com.elvimex.tv.data.library.SharedPreferencesLibraryPreferencesRepository
import com.elvimex.tv.data.library.SharedPreferencesLivePlaybackPreferencesRepository
import com.elvimex.tv.data.library.libraryProfileId
import com.elvimex.tv.data.xtream.XtreamCatchupRepository
import com.elvimex.tv.data.xtream.XtreamEpgRepository
import com.elvimex.tv.data.xtream.XtreamEpgResult
import com.elvimex.tv.data.xtream.epgSourceId
import com.elvimex.tv.ui.theme.MacawAppBackground
import com.elvimex.tv.ui.theme.MacawAppSettings
import com.elvimex.tv.ui.theme.MacawPanel
import kotlinx.coroutines.flow.collectLatest

// Constants and colour palettes used by the live TV guide screen: cache and paging sizes,
// timing values, focus retry counts, the EPG colour lists and the key codes that confirm playback.

private const val ALL_LIVE_CHANNELS = "__all_live__"

/**
 * Virtual category id that lists the channels the user has starred. channelsForCategory builds its
 * contents from the live list, and setChannelFavorite moves focus away from it when a channel is
 * unstarred while it is shown.
 */
private const val FAVORITE_LIVE_CHANNELS = "__favorite_live__"

/**
 * Virtual category id for recently played channels. Its contents come from the live playback
 * snapshot, in the order getRecentlyWatchedChannelIds returns them, and only channels still
 * present in the live list are kept.
 */
private const val RECENTLY_WATCHED_LIVE = "__recently_watched_live__"

/**
 * Channels per direct short-EPG request when programmes are fetched from the provider instead of
 * the repository. A page of 24 channels that all lack data becomes four requests of six channels,
 * made one after another.
 */
private const val EPG_FALLBACK_BATCH_SIZE = 6

/**
 * Size of the channel page whose programmes are read from the EPG cache at once. The loader takes
 * channels.drop(epgPageStart).take(24), so a page starting at 48 reads the channels at positions
 * 48 through 71, and those ids are protected from trimming.
 */
private const val EPG_CACHE_PAGE_SIZE = 24

/**
 * One hour in seconds, 60 × 60 = 3600; the millisecond constant below is derived from it.
 */
private const val EPG_WINDOW_STEP_SECONDS = 60L * 60L

/**
 * The same hour in milliseconds, 3600 × 1000 = 3,600,000.
 */
private const val EPG_WINDOW_STEP_MILLIS = EPG_WINDOW_STEP_SECONDS * 1000L

/**
 * Thirty minutes in milliseconds, 30 × 60 × 1000 = 1,800,000, the same half-hour step that
 * roundedGuideStart uses when it snaps the timeline start.
 */
private const val EPG_TIMELINE_ANCHOR_MILLIS = 30L * 60L * 1000L

/**
 * Pause in milliseconds used to debounce preview reactions to focus changes while the user moves
 * quickly across channel rows.
 */
private const val PREVIEW_FOCUS_DEBOUNCE_MS = 75L

/**
 * Upper bound on the channel list passed to the repository's full refresh. LiveGuideScreen passes
 * liveChannels.take(5_000), so a catalogue of 7,000 live channels hands over only the first 5,000
 * in list order.
 */
private const val FULL_XMLTV_CHANNEL_LIMIT = 5_000

/**
 * Most channels whose programme lists trimEpgMemory keeps in memory. Once the map holds more than
 * 240 entries, unprotected channels are removed until 240 remain or only protected ones are left.
 */
private const val EPG_MEMORY_CHANNEL_LIMIT = 240

/**
 * Count of channels that get priority in EPG loading; it has the same value, 24, as
 * EPG_CACHE_PAGE_SIZE.
 */
private const val EPG_PRIORITY_CHANNEL_COUNT = 24

/**
 * Log tag string for EPG diagnostics.
 */
private const val EPG_EXPERIENCE_LOG_TAG = "MacawEpgExperience"

/**
 * How many times a focus request is retried. Each attempt first waits one frame with
 * withFrameNanos, so a requester whose node attaches within eight frames still receives focus;
 * after that the request is dropped without any error.
 */
private const val FOCUS_REQUEST_RETRIES = 8

/**
 * Milliseconds the fullscreen channel overlay stays up after the last key that showed it.
 * CategoryStatusMessage reuses the same 3.5 seconds before it clears its message.
 */
private const val FULLSCREEN_OVERLAY_TIMEOUT_MILLIS = 3_500L

/**
 * Number of frames to hold focus steady after a reorder move, counted with the same one-frame
 * waits that the focus retries use.
 */
private const val REORDER_FOCUS_LOCK_FRAMES = 24

/**
 * Share of the screen width used by the fullscreen hint and channel overlay rows; centred, this
 * leaves 3% of the width free on each side.
 */
private const val FULLSCREEN_OVERLAY_WIDTH_FRACTION = 0.94f

/**
 * Frame budget for restoring focus after leaving fullscreen, four and a half times the ordinary
 * eight-frame FOCUS_REQUEST_RETRIES.
 */
private const val FULLSCREEN_RETURN_FOCUS_RETRIES = 36

/**
 * Native key codes that count as a confirming press for live playback: the D-pad centre key and
 * both Enter keys, so remotes and keyboards confirm in the same way.
 */
internal val LIVE_PLAYBACK_CONFIRM_KEY_CODES = setOf(
    KeyEvent.KEYCODE_DPAD_CENTER,
    KeyEvent.KEYCODE_ENTER,
    KeyEvent.KEYCODE_NUMPAD_ENTER
)

/**
 * Eight dark-theme programme backgrounds for the colourful EPG. colorfulEpgSurface picks the entry
 * at floorMod(channelId, 8), so channel 10 takes the third entry and channel -1 the eighth, and
 * every programme of one channel shares one colour.
 */
private val COLORFUL_EPG_DARK = listOf(
    Color(0xFF842929),
    Color(0xFF9A4718),
    Color(0xFF2D6C35),
    Color(0xFF23487C),
    Color(0xFF66306F),
    Color(0xFF14636C),
    Color(0xFF6B591D),
    Color(0xFF394E6B)
)

/**
 * Light-theme counterpart with the same eight slots. The index formula does not depend on the
 * theme, so a channel keeps the same slot position when the user switches themes.
 */
private val COLORFUL_EPG_LIGHT = listOf(
    Color(0xFFA43A3A),
    Color(0xFFB45A20),
    Color(0xFF3D8046),
    Color(0xFF315B94),
    Color(0xFF7A3E82),
    Color(0xFF1D747E),
    Color(0xFF806B28),
    Color(0xFF4A617F)
)

/**
 * The leading 0x99 alpha byte gives about 60% opacity (153/255).
 * Both outline colors are ARGB with alpha 0x99, about 60% opacity.
 */
private val COLORFUL_EPG_DARK_BORDER = Color(0x9907131B)

/**
 * Outline for unfocused colourful programme cells in the light theme; ProgramCell draws it 1 dp
 * wide, and uses the dark outline above in the other theme.
 */
private val COLORFUL_EPG_LIGHT_BORDER = Color(0x9951687A)

fun liveGuideScreenLambda1Lambda0() {
}

fun liveGuideScreenLambda3Lambda2() {
}

fun liveGuideScreenLambda5Lambda4() {
}

fun liveGuideScreenLambda7Lambda6() {
}

fun liveGuideScreenLambda9Lambda8() {
}

fun liveGuideScreenLambda11Lambda10() {
}

fun liveGuideScreenLambda13Lambda12() {
}

fun liveGuideScreenLambda15Lambda14(value: Int?) {
}

/**
 * Builds the live stream address by passing the session's credentials and the channel to the
 * client. The playback LaunchedEffect in LiveGuideScreen calls it each time the playing channel or
 * the player epoch changes.
 */
fun liveStreamUrlFor(client: XtreamClient, session: XtreamSession, channel: XtreamChannel): String {
    return client.liveStreamUrl(session.credentials, channel)
}

/**
 * Reads an integer state for callers outside composition; the function below writes it. Like the
 * other one-line readers and writers in this file, it only forwards to MutableState.value, so a
 * write triggers recomposition exactly as direct access would.
 */
private fun liveGuideScreenLambda25(state: MutableState<Int>): Int {
    return state.value
}

private fun liveGuideScreenLambda26(state: MutableState<Int>, value: Int) {
    state.value = value
}

fun liveGuideScreenLambda29Lambda28(it: XtreamChannel): String {
    return it.categoryId
}

private fun liveGuideScreenLambda31(state: MutableState<LivePlaybackSnapshot>): LivePlaybackSnapshot {
    return state.value
}

private fun liveGuideScreenLambda38(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun liveGuideScreenLambda39(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Returns the current library snapshot. channelsForCategory calls it once per channel while
 * building favourites, so a snapshot that setChannelFavorite has just stored is already seen by
 * that loop.
 */
private fun readLibraryPreferences(state: MutableState<LibraryPreferencesSnapshot>): LibraryPreferencesSnapshot {
    return state.value
}

/**
 * Returns the selected category id; setChannelFavorite compares it with the favourites id to
 * decide whether focus has to be repaired after an unstar.
 */
fun readSelectedCategoryIdState(state: MutableState<String>): String {
    return state.value
}

private fun liveGuideScreenLambda52(state: MutableState<XtreamChannel>): XtreamChannel {
    return state.value
}

fun liveGuideScreenLambda55(state: MutableState<XtreamChannel>): XtreamChannel {
    return state.value
}

private fun liveGuideScreenLambda58(state: MutableState<XtreamSession>): XtreamSession {
    return state.value
}

private fun liveGuideScreenLambda61(state: MutableState<XtreamProgram>): XtreamProgram {
    return state.value
}

private fun liveGuideScreenLambda64(state: MutableState<Int>): Int {
    return state.value
}

private fun liveGuideScreenLambda65(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun liveGuideScreenLambda67(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun liveGuideScreenLambda68(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun liveGuideScreenLambda70(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun liveGuideScreenLambda71(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun liveGuideScreenLambda73(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun liveGuideScreenLambda74(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun liveGuideScreenLambda76(state: MutableState<Int?>): Int? {
    return state.value
}

private fun liveGuideScreenLambda79(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun liveGuideScreenLambda80(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun liveGuideScreenLambda82(state: MutableState<String>): String {
    return state.value
}

private fun liveGuideScreenLambda85(state: MutableState<List<XtreamChannel>>): List<XtreamChannel> {
    return state.value
}

/**
 * A non-null value means a catch-up programme holds the player; showLivePlaybackFailure reads it
 * to word its message for the programme instead of the channel.
 */
private fun readCatchupPlayback(state: MutableState<CatchupPlayback?>): CatchupPlayback? {
    return state.value
}

private fun liveGuideScreenLambda91(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun liveGuideScreenLambda92(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun liveGuideScreenLambda94(state: MutableState<Int>): Int {
    return state.value
}

private fun liveGuideScreenLambda95(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun liveGuideScreenLambda97(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeBuffering(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun liveGuideScreenLambda100(state: MutableState<String?>): String? {
    return state.value
}

/**
 * Receives the controller's buffering callback from LiveGuideScreen. The flag it writes drives
 * PlayerStatus, which shows the LOADING label while buffering and no error message is set.
 */
fun onLivePlayerBuffering(state: MutableState<Boolean>, value: Boolean) {
    writeBuffering(state, value)
}

// Maps a playback failure to the message shown to the user, or clears it when playback recovers.
internal fun showLivePlaybackFailure(
    catchupState: MutableState<CatchupPlayback?>,
    errorMessageState: MutableState<String?>,
    failure: LivePlaybackFailure
) {
    val message: String?
    if (failure == LivePlaybackFailure.None) {
        // A None failure clears the message, so PlayerStatus stops showing the error text and the
        // RETRY button once playback recovers.
        message = null
    } else {
        // Any failure that is neither None nor Error throws NoWhenBranchMatchedException, the same
        // result as an exhaustive when that has no matching branch.
        if (failure !is LivePlaybackFailure.Error) {
            throw NoWhenBranchMatchedException()
        }
        // The subject of the message depends on what is playing: with catch-up active it speaks of
        // the catch-up program, otherwise of the channel. The failure's technical code is passed
        // through to playbackFailureMessage in both cases.
        message = if (readCatchupPlayback(catchupState) != null) {
            playbackFailureMessage("This catch-up program", failure.technicalCode)
        } else {
            playbackFailureMessage("This channel", failure.technicalCode)
        }
    }
    // Written through the shared helper, so the preview, fullscreen and catch-up surfaces, which
    // all read errorMessage, show the same text.
    writeErrorMessage(errorMessageState, message)
}

private fun liveGuideScreenLambda107(state: MutableState<String>): String {
    return state.value
}

fun liveGuideScreenLambda110(state: MutableState<Int>): Int {
    return state.value
}

fun liveGuideScreenLambda111(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun liveGuideScreenLambda113(state: MutableState<Int>): Int {
    return state.value
}

fun liveGuideScreenLambda114(state: MutableState<Int>, value: Int) {
    state.value = value
}

fun liveGuideScreenLambda116(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun liveGuideScreenLambda117(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun liveGuideScreenLambda119(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun liveGuideScreenLambda120(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun liveGuideScreenLambda122(state: MutableState<String>): String {
    return state.value
}

fun liveGuideScreenLambda125(state: MutableState<Int?>): Int? {
    return state.value
}

private fun liveGuideScreenLambda128(state: MutableState<List<XtreamChannel>>): List<XtreamChannel> {
    return state.value
}

private fun liveGuideScreenLambda131(state: MutableState<Int>): Int {
    return state.value
}

private fun liveGuideScreenLambda132(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun liveGuideScreenLambda134(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeChannelOrderDirty(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun liveGuideScreenLambda137(state: MutableState<PendingChannelMove>): PendingChannelMove {
    return state.value
}

private fun liveGuideScreenLambda163(state: MutableState<Int>): Int {
    return state.value
}

private fun liveGuideScreenLambda164(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun liveGuideScreenLambda166(state: MutableState<List<String>>): List<String> {
    return state.value
}

private fun liveGuideScreenLambda169(state: MutableState<CategoryEditMode>): CategoryEditMode {
    return state.value
}

private fun liveGuideScreenLambda172(state: MutableState<String>): String {
    return state.value
}

private fun liveGuideScreenLambda175(state: MutableState<Set<String>>): Set<String> {
    return state.value
}

private fun liveGuideScreenLambda178(state: MutableState<Set<String>>): Set<String> {
    return state.value
}

/**
 * Only one category id is held as unlocked. selectCategory clears it when the user moves to
 * another category, so a locked category asks for the PIN again when the user comes back to it.
 */
fun readUnlockedCategoryIdState(state: MutableState<String?>): String? {
    return state.value
}

private fun liveGuideScreenLambda184(state: MutableState<String>): String {
    return state.value
}

private fun liveGuideScreenLambda187(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun liveGuideScreenLambda188(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun liveGuideScreenLambda190(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun liveGuideScreenLambda191(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun liveGuideScreenLambda193(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun liveGuideScreenLambda194(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun liveGuideScreenLambda196(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun liveGuideScreenLambda197(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun liveGuideScreenLambda199(state: MutableState<String>): String {
    return state.value
}

private fun liveGuideScreenLambda202(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun liveGuideScreenLambda203(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun liveGuideScreenLambda205(state: MutableState<String>): String {
    return state.value
}

private fun liveGuideScreenLambda208(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun liveGuideScreenLambda209(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun liveGuideScreenLambda241Lambda240(it: XtreamChannel): String {
    return it.categoryId
}

/**
 * Reader for the focus serial; enqueueFocus uses it with the writer below to number each focus
 * command.
 */
private fun readFocusSerial(state: MutableState<Int>): Int {
    return state.value
}

private fun writeFocusSerial(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun liveGuideScreenLambda266(state: MutableState<GuideFocusCommand?>): GuideFocusCommand? {
    return state.value
}

private fun liveGuideScreenLambda269(state: MutableState<GuideFocusTarget>): GuideFocusTarget {
    return state.value
}

private fun liveGuideScreenLambda272(state: MutableState<GuideFocusTarget>): GuideFocusTarget {
    return state.value
}

// Bumps the request counter so that every queued focus command is distinct, even for the same target.
private fun enqueueFocus(
    counterState: MutableState<Int>,
    commandState: MutableState<GuideFocusCommand?>,
    target: GuideFocusTarget
) {
    // Example: with the counter at 4, two calls for the same Channel(7) store commands numbered 5
    // and 6. Each call stores a new command object with a new serial, so the LaunchedEffect keyed
    // on focusCommand.value sees a changed key and runs again rather than skipping a repeated
    // target.
    writeFocusSerial(counterState, readFocusSerial(counterState) + 1)
    // The serial is read back after the write, so the stored command carries the incremented
    // number.
    setFocusCommandState(commandState, GuideFocusCommand(readFocusSerial(counterState), target))
}

// Special category ids select all, favorite or recently watched channels; any other id filters by category.
private fun channelsForCategory(
    allChannels: List<XtreamChannel>,
    recentChannels: List<XtreamChannel>,
    sourceChannels: List<XtreamChannel>,
    preferencesState: MutableState<LibraryPreferencesSnapshot>,
    lockedCategoryIds: Set<String>,
    unlockedCategoryIdState: MutableState<String?>,
    categoryId: String
): List<XtreamChannel> {
    // The switch tests the string's hash first and then confirms each branch with string equality,
    // so an id that only shares a hash value with a special id still reaches the ordinary category
    // filter at the end.
    val hashCode = categoryId.hashCode()
    if (hashCode != 1469470191) {
        if (hashCode != 1798734346) {
            if (hashCode == 2145787284 && categoryId == "__recently_watched_live__") {
                return recentChannels
            }
        } else if (categoryId == "__all_live__") {
            return allChannels
        }
    } else if (categoryId == "__favorite_live__") {
        // Favourites are taken from allChannels in that list's order, keeping each channel whose
        // id, converted to a string, appears in favoriteIds. The snapshot is read inside the loop,
        // once per channel.
        val collection = ArrayList<XtreamChannel>()
        for (channel in allChannels) {
            if (readLibraryPreferences(preferencesState).favoriteIds.contains(channel.id.toString())) {
                collection.add(channel)
            }
        }
        return collection
    }
    // Ordinary ids filter sourceChannels by exact category id. The first two arguments of
    // canAccessCategoryContent are then the same id, and its answer for the locked set and the
    // single unlocked id decides whether each matching channel is kept. A category id that no
    // channel carries yields an empty list.
    val collection = ArrayList<XtreamChannel>()
    for (channel in sourceChannels) {
        if (channel.categoryId == categoryId
                && canAccessCategoryContent(channel.categoryId, categoryId, lockedCategoryIds,
                readUnlockedCategoryIdState(unlockedCategoryIdState))) {
            collection.add(channel)
        }
    }
    return collection
}

// When a channel is unfavorited inside the favorites category, focus moves to a neighbouring favorite,
// or back to the category when none is left.
private fun setChannelFavorite(
    lockedCategoryIds: Set<String>,
    visibleChannels: List<XtreamChannel>,
    repository: LibraryPreferencesRepository,
    profileId: String,
    preferencesState: MutableState<LibraryPreferencesSnapshot>,
    categoryState: MutableState<String>,
    focusCounterState: MutableState<Int>,
    focusCommandState: MutableState<GuideFocusCommand?>,
    channel: XtreamChannel,
    favorite: Boolean
) {
    // A channel in a locked category is left unchanged. The test reads only lockedCategoryIds, so
    // unlocking the category for viewing does not allow starring its channels.
    if (lockedCategoryIds.contains(channel.categoryId)) {
        return
    }
    // The repository returns the updated snapshot, which replaces the state, so stars, favourite
    // counts and the favourites list recompose from it.
    setLibraryPreferencesSnapshot(
        preferencesState,
        repository.setFavorite(profileId, LibraryItemType.CHANNEL, channel.id.toString(), favorite)
    )
    // Only an unstar while the favourites list is on screen needs focus repair, because the
    // unstarred channel drops out of that very list.
    if (readSelectedCategoryIdState(categoryState) == "__favorite_live__" && !favorite) {
        // When the last favourite is gone the favourites category has nothing to show, so the
        // selection moves to all channels and focus goes to that category row.
        if (readLibraryPreferences(preferencesState).favoriteIds.isEmpty()) {
            writeSelectedCategoryId(categoryState, "__all_live__")
            enqueueFocus(focusCounterState, focusCommandState, GuideFocusTarget.Category("__all_live__"))
            return
        }
        // Hand-written indexOfFirst: index ends as the position of the unstarred channel in
        // visibleChannels, or -1 when it is not listed.
        val iterator = visibleChannels.iterator()
        var index = 0
        while (true) {
            if (!iterator.hasNext()) {
                index = -1
                break
            }
            if (iterator.next().id == channel.id) {
                break
            }
            index++
        }
        // The neighbour below is preferred. With visible [A, B, C], unstarring B (index 1) picks
        // C; unstarring C (index 2) finds nothing at 3, steps back to 1 and picks B. When the
        // channel was not found, index is -1 and the first channel is picked.
        var neighbor = visibleChannels.getOrNull(index + 1)
        if (neighbor != null) {
            // A neighbour with the same id as the unstarred channel is discarded and the channel
            // above is tried instead.
            if (neighbor.id == channel.id) {
                neighbor = null
            }
            if (neighbor == null) {
                index--
                neighbor = visibleChannels.getOrNull(index)
            }
        } else {
            index--
            neighbor = visibleChannels.getOrNull(index)
        }
        // The neighbour receives focus on its favourite button, so the user can keep toggling
        // stars further down the list.
        if (neighbor != null) {
            enqueueFocus(focusCounterState, focusCommandState, GuideFocusTarget.Favorite(neighbor.id))
            return
        }
        // No neighbour means the visible list held only the unstarred channel; focus falls back to
        // the favourites category row.
        enqueueFocus(focusCounterState, focusCommandState, GuideFocusTarget.Category("__favorite_live__"))
        return
    }
    // Outside the favourites view the row stays where it was, so focus returns to the star the
    // user just pressed.
    enqueueFocus(focusCounterState, focusCommandState, GuideFocusTarget.Favorite(channel.id))
}

/**
 * Starts reordering: the visible list becomes the draft, the draft is marked unchanged, the
 * channel becomes the one being moved and focus goes to its reorder button. While
 * reorderingChannelId is set, LiveGuideScreen draws the draft instead of the category's own
 * channels.
 */
private fun beginChannelReordering(
    channels: List<XtreamChannel>,
    orderDraftState: MutableState<List<XtreamChannel>?>,
    reorderChangedState: MutableState<Boolean>,
    reorderingChannelState: MutableState<Int?>,
    focusCounterState: MutableState<Int>,
    focusCommandState: MutableState<GuideFocusCommand?>,
    channel: XtreamChannel
) {
    writeChannelOrderDraft(orderDraftState, channels)
    writeChannelOrderDirty(reorderChangedState, false)
    writeReorderingChannelId(reorderingChannelState, channel.id)
    enqueueFocus(focusCounterState, focusCommandState, GuideFocusTarget.Reorder(channel.id))
}

private fun exitFullscreen(
    programsByChannel: SnapshotStateMap<Int, List<XtreamProgram>>,
    lastChannelIdByCategory: SnapshotStateMap<String, Int>,
    channels: List<XtreamChannel>,
    settings: com.elvimex.tv.ui.theme.MacawSettingsController,
    playerController: com.elvimex.tv.playback.LivePlayerController,
    fullscreenChannel: MutableState<XtreamChannel?>,
    lastPlayedChannel: MutableState<XtreamChannel?>,
    currentProgram: MutableState<XtreamProgram?>,
    selectedCategory: MutableState<String>,
    lastFullscreenChannelId: MutableState<Int?>,
    overlayVisible: MutableState<Boolean>,
    fullscreenMenuOpen: MutableState<Boolean>,
) {
    // The fullscreen channel becomes the last played channel, and its current programme is
    // recomputed from the cached EPG map; a channel with no cached programmes gets null.
    fullscreenChannel.value?.let { channel ->
        lastPlayedChannel.value = channel
        currentProgram.value = currentProgram(programsByChannel[channel.id] ?: emptyList())
        // The channel is remembered for the selected category, so focusSelectedCategoryChannel can
        // later put focus back on it.
        lastChannelIdByCategory[selectedCategory.value] = channel.id
        // The channel is not part of the current category, so fall back to the "all live" list.
        if (channels.none { it.id == channel.id }) {
            selectedCategory.value = "__all_live__"
            lastChannelIdByCategory["__all_live__"] = channel.id
        }
        // The id of the channel last shown fullscreen is stored for the guide.
        lastFullscreenChannelId.value = channel.id
    }
    // Both overlay flags are cleared regardless of which channel was shown, so the next fullscreen
    // entry starts with them off.
    overlayVisible.value = false
    fullscreenMenuOpen.value = false
    // With preview mode OFF the guide has no mini-player, so the channel is cleared and playback
    // stopped; in the other modes the same channel keeps playing in the preview.
    if (settings.settings.channelPreviewMode == ChannelPreviewMode.OFF) {
        fullscreenChannel.value = null
        playerController.stopAndClear()
    }
}

private fun handleFullscreenBack(
    onChannelExit: (Int?) -> Unit,
    overlayVisible: MutableState<Boolean>,
    fullscreenBackArmed: MutableState<Boolean>,
    fullscreenChannel: MutableState<XtreamChannel?>,
    programsByChannel: SnapshotStateMap<Int, List<XtreamProgram>>,
    lastChannelIdByCategory: SnapshotStateMap<String, Int>,
    channels: List<XtreamChannel>,
    settings: com.elvimex.tv.ui.theme.MacawSettingsController,
    playerController: com.elvimex.tv.playback.LivePlayerController,
    lastPlayedChannel: MutableState<XtreamChannel?>,
    currentProgram: MutableState<XtreamProgram?>,
    selectedCategory: MutableState<String>,
    lastFullscreenChannelId: MutableState<Int?>,
    fullscreenMenuOpen: MutableState<Boolean>,
) {
    // Back works in stages, checked in order: an open overlay is only closed; an armed Back leaves
    // fullscreen and reports the channel to onChannelExit; otherwise fullscreen is simply left.
    when {
        overlayVisible.value -> {
            overlayVisible.value = false
        }
        fullscreenBackArmed.value -> {
            // The id is read before exitFullscreen runs, because with preview OFF that call sets
            // the fullscreen channel to null and the id would be lost.
            val exitingChannelId = fullscreenChannel.value?.id
            // Disarmed first, so only this Back reports the channel; later exits take the plain
            // branch.
            fullscreenBackArmed.value = false
            exitFullscreen(
                programsByChannel,
                lastChannelIdByCategory,
                channels,
                settings,
                playerController,
                fullscreenChannel,
                lastPlayedChannel,
                currentProgram,
                selectedCategory,
                lastFullscreenChannelId,
                overlayVisible,
                fullscreenMenuOpen,
            )
            // LiveGuideScreen passes onSelectionFinished here and arms Back only when it was
            // opened to return a choice, so the caller receives the channel that was playing.
            onChannelExit(exitingChannelId)
        }
        else -> exitFullscreen(
            programsByChannel,
            lastChannelIdByCategory,
            channels,
            settings,
            playerController,
            fullscreenChannel,
            lastPlayedChannel,
            currentProgram,
            selectedCategory,
            lastFullscreenChannelId,
            overlayVisible,
            fullscreenMenuOpen,
        )
    }
}

private fun fullscreenChannelSequence(
    reorderedIds: List<Int>?,
    channels: List<XtreamChannel>,
    filteredLiveChannels: List<XtreamChannel>,
    groupChannels: List<XtreamChannel>,
    legacyFavoriteChannels: List<XtreamChannel>,
    librarySnapshot: MutableState<LibraryPreferencesSnapshot>,
    hiddenCategoryIds: Set<String>,
    selectedCategory: MutableState<String?>,
    activeChannel: XtreamChannel,
): List<XtreamChannel> {
    // Saved reorder ids are mapped back to channels through an id lookup; ids with no matching
    // live channel are dropped, and a null or empty id list skips this candidate.
    val reorderedSequence = reorderedIds
        ?.takeIf { it.isNotEmpty() }
        ?.let { ids ->
            val byId = filteredLiveChannels.associateBy { it.id }
            ids.mapNotNull(byId::get)
        }
    // Preference order: the reordered sequence, the list shown in the guide, the active channel's
    // own category as channelsForCategory builds it, then the whole filtered live list. The first
    // three count only if they contain the active channel, so a channel opened from search outside
    // the selected category steps through its own category.
    return reorderedSequence?.takeIf { ids -> ids.any { it.id == activeChannel.id } }
        ?: channels.takeIf { sequence -> sequence.any { it.id == activeChannel.id } }
        ?: channelsForCategory(
            filteredLiveChannels,
            groupChannels,
            legacyFavoriteChannels,
            librarySnapshot,
            hiddenCategoryIds,
            selectedCategory,
            activeChannel.categoryId,
        ).takeIf { it.isNotEmpty() }
        ?: filteredLiveChannels
}

private fun adjacentFullscreenChannel(
    fullscreenChannel: MutableState<XtreamChannel?>,
    reorderedIds: List<Int>?,
    channels: List<XtreamChannel>,
    filteredLiveChannels: List<XtreamChannel>,
    groupChannels: List<XtreamChannel>,
    legacyFavoriteChannels: List<XtreamChannel>,
    librarySnapshot: MutableState<LibraryPreferencesSnapshot>,
    hiddenCategoryIds: Set<String>,
    selectedCategory: MutableState<String?>,
    delta: Int,
): XtreamChannel? {
    // No fullscreen channel means there is nothing to step from, so no neighbour exists.
    val active = fullscreenChannel.value ?: return null
    val sequence = fullscreenChannelSequence(
        reorderedIds,
        channels,
        filteredLiveChannels,
        groupChannels,
        legacyFavoriteChannels,
        librarySnapshot,
        hiddenCategoryIds,
        selectedCategory,
        active,
    )
    // Example: sequence [3, 8, 15] with 8 active gives 3 for delta -1 and 15 for +1; with 15
    // active, +1 finds nothing and returns null, so there is no wrap-around. An active channel
    // missing from the sequence gives index -1, and +1 then returns the first channel.
    val index = sequence.indexOfFirst { it.id == active.id }
    return sequence.getOrNull(index + delta)
}

private fun switchFullscreenChannel(
    programsByChannel: SnapshotStateMap<Int, List<XtreamProgram>>,
    fullscreenChannel: MutableState<XtreamChannel?>,
    reorderedIds: List<Int>?,
    channels: List<XtreamChannel>,
    filteredLiveChannels: List<XtreamChannel>,
    groupChannels: List<XtreamChannel>,
    legacyFavoriteChannels: List<XtreamChannel>,
    librarySnapshot: MutableState<LibraryPreferencesSnapshot>,
    hiddenCategoryIds: Set<String>,
    selectedCategory: MutableState<String?>,
    lastPlayedChannel: MutableState<XtreamChannel?>,
    currentProgram: MutableState<XtreamProgram?>,
    delta: Int,
) {
    // Uses the same sequence as adjacentFullscreenChannel, so the channel the overlay shows as
    // next is the one that plays after Down.
    val active = fullscreenChannel.value ?: return
    val sequence = fullscreenChannelSequence(
        reorderedIds,
        channels,
        filteredLiveChannels,
        groupChannels,
        legacyFavoriteChannels,
        librarySnapshot,
        hiddenCategoryIds,
        selectedCategory,
        active,
    )
    val currentIndex = sequence.indexOfFirst { it.id == active.id }
    // At either end nothing changes, so pressing Down on the last channel keeps it playing.
    val target = sequence.getOrNull(currentIndex + delta) ?: return
    // In LiveGuideScreen this state is the preview channel, so changing it changes the playing
    // channel id and the playback effect starts the new stream.
    fullscreenChannel.value = target
    lastPlayedChannel.value = target
    // The current programme is recomputed for the new channel from the cached EPG; without cached
    // data it becomes null.
    currentProgram.value = currentProgram(programsByChannel[target.id] ?: emptyList())
}

internal fun moveChannel(
    channels: List<XtreamChannel>,
    categoryChannels: List<XtreamChannel>,
    listState: LazyListState,
    channelOrderDraft: MutableState<List<XtreamChannel>?>,
    channelOrderRevision: MutableState<Int>,
    channelOrderDirty: MutableState<Boolean>,
    pendingChannelMove: MutableState<PendingChannelMove?>,
    channel: XtreamChannel,
    delta: Int,
) {
    // The neighbour is found in the displayed list, while the move itself is applied to
    // categoryChannels, so both the channel and its neighbour must exist there for anything to
    // happen.
    val currentPosition = channels.indexOfFirst { it.id == channel.id }
    // Moving above the first row or below the last finds no neighbour and leaves all state
    // unchanged.
    val target = channels.getOrNull(currentPosition + delta) ?: return
    val nextOrder = categoryChannels.toMutableList()
    val oldIndex = nextOrder.indexOfFirst { it.id == channel.id }
    val newIndex = nextOrder.indexOfFirst { it.id == target.id }
    if (oldIndex < 0 || newIndex < 0) return

    // removeAt followed by add at the neighbour's old index swaps adjacent items in either
    // direction. With [A, B, C, D], moving B down: old 1, new 2; removing B gives [A, C, D] and
    // inserting at 2 gives [A, C, B, D]. Moving C up: old 2, new 1, which gives [A, C, B, D] as
    // well.
    nextOrder.add(newIndex, nextOrder.removeAt(oldIndex))
    // The list's first visible item and its pixel offset are captured at the moment of the move,
    // so the scroll position from before the list changed travels with the pending move.
    val pendingMove = PendingChannelMove(
        channelId = channel.id,
        anchorIndex = listState.firstVisibleItemIndex,
        anchorScrollOffset = listState.firstVisibleItemScrollOffset,
    )
    channelOrderDraft.value = nextOrder
    // The revision counts moves; finishChannelReordering compares it after its save returns to
    // learn whether the draft changed in the meantime.
    channelOrderRevision.value += 1
    channelOrderDirty.value = true
    pendingChannelMove.value = pendingMove
}

private fun finishChannelReordering(
    scope: CoroutineScope,
    channelOrderDraft: MutableState<List<XtreamChannel>?>,
    channelOrderDirty: MutableState<Boolean>,
    channelOrderRevision: MutableState<Int>,
    reorderingChannelId: MutableState<Int?>,
    pendingChannelMove: MutableState<PendingChannelMove?>,
    focusSerial: MutableState<Int>,
    focusCommand: MutableState<GuideFocusCommand?>,
    repository: LibraryPreferencesRepository,
    profileId: String,
    libraryState: MutableState<LibraryPreferencesSnapshot>,
    settledChannelId: Int?,
) {
    // Only a dirty draft is saved; ending a reorder without any move saves nothing.
    val savedOrder = channelOrderDraft.value?.takeIf { channelOrderDirty.value }
    // Revision at the start of the save, compared again when the save completes.
    val savedRevision = channelOrderRevision.value
    // Clearing the moving id makes LiveGuideScreen draw the category's own channels again; until
    // the saved snapshot arrives, those still follow the previous library order.
    reorderingChannelId.value = null
    pendingChannelMove.value = null
    // When a settled channel is given, focus returns to its reorder button so the user can
    // continue from the same row.
    settledChannelId?.let { channelId ->
        enqueueFocus(focusSerial, focusCommand, GuideFocusTarget.Reorder(channelId))
    }
    // Nothing to save: the draft and its dirty flag are dropped at once and no coroutine starts.
    savedOrder ?: run {
        channelOrderDraft.value = null
        channelOrderDirty.value = false
        return
    }
    // Ids are stored as strings, the same form as the preferences' orderedIds that inLibraryOrder
    // reads.
    val orderedIds = savedOrder.map { it.id.toString() }
    scope.launch {
        // The repository write runs on the IO dispatcher; the coroutine resumes in scope before
        // the states below are written.
        val snapshot = withContext(Dispatchers.IO) {
            saveChannelOrderSnapshot(repository, profileId, orderedIds)
        }
        // The saved snapshot replaces the library state. Its orderedIds are a key of
        // sourceChannels in LiveGuideScreen, so the channel list is rebuilt in the new order.
        libraryState.value = snapshot
        // Keep the draft if another reorder started while this one was being saved.
        if (channelOrderRevision.value == savedRevision && reorderingChannelId.value == null) {
            channelOrderDraft.value = null
            channelOrderDirty.value = false
        }
    }
}

internal fun moveInlineCategories(
    inlineCategories: MutableState<List<String>?>,
    movingCategory: MutableState<String?>,
    delta: Int,
) {
    // A null draft means no inline reorder is active, so nothing moves.
    val ids = inlineCategories.value?.toMutableList() ?: return
    val from = ids.indexOf(movingCategory.value)
    if (from < 0) return
    // Example: ids [a, b, c] with c held and delta -1: from 2, target 1, result [a, c, b]. With a
    // held and delta -1 the target is clamped to 0, equals from, and nothing changes; a held id
    // not in the list also changes nothing.
    val target = (from + delta).coerceIn(0, ids.lastIndex)
    if (target == from) return
    ids.add(target, ids.removeAt(from))
    inlineCategories.value = ids
}

/**
 * Same value as RECENTLY_WATCHED_LIVE; focusRecentlyWatchedCategory uses it to address the
 * recently watched row.
 */
private const val RECENTLY_WATCHED_CATEGORY_ID = "__recently_watched_live__"

/**
 * Leaves category edit mode. When [saveChanges] is set, the draft of the active edit mode is
 * persisted. Afterwards the selection is moved away from categories that are hidden or that
 * just became locked.
 */
private fun exitCategoryEdit(
    hiddenCategoryIds: Set<String>,
    hiddenDraftState: MutableState<Set<String>?>,
    lockedDraftState: MutableState<Set<String>?>,
    editModeState: MutableState<CategoryEditMode?>,
    orderDraftState: MutableState<List<String>?>,
    repository: CategoryOrderPreferencesRepository,
    profileId: String,
    orderVersionState: MutableState<Int>,
    visibilityVersionState: MutableState<Int>,
    selectedOrderCategoryState: MutableState<String?>,
    selectedCategoryState: MutableState<String>,
    unlockedCategoryState: MutableState<String?>,
    hasFavoritesTab: Boolean,
    categories: List<XtreamCategory>,
    preferencesState: MutableState<LibraryPreferencesSnapshot>,
    saveChanges: Boolean
) {
    // Both drafts are read into locals before they are cleared below, because the selection checks
    // after the clearing still need them.
    val hiddenDraft = hiddenDraftState.value
    val lockedDraft = lockedDraftState.value
    if (saveChanges) {
        when (editModeState.value) {
            CategoryEditMode.REORDER -> {
                val order = orderDraftState.value
                if (order != null) {
                    // The order is saved for the LIVE section. Bumping the order version
                    // invalidates the remembered orderedCategories in LiveGuideScreen, which then
                    // reloads the order from the repository.
                    repository.save(profileId, CategoryOrderSection.LIVE, order)
                    orderVersionState.value = orderVersionState.value + 1
                }
            }
            CategoryEditMode.HIDE -> {
                val hidden = hiddenDraftState.value
                if (hidden != null) {
                    // Hidden and locked ids share the visibility version, so saving either draft
                    // makes LiveGuideScreen read both sets again.
                    repository.saveHidden(profileId, CategoryOrderSection.LIVE, hidden)
                    visibilityVersionState.value = visibilityVersionState.value + 1
                }
            }
            CategoryEditMode.LOCK -> {
                val locked = lockedDraftState.value
                if (locked != null) {
                    repository.saveLocked(profileId, CategoryOrderSection.LIVE, locked)
                    visibilityVersionState.value = visibilityVersionState.value + 1
                }
            }
            null -> Unit
        }
    }
    // Drafts, the held category and the mode are cleared in every case; with saveChanges false
    // this simply discards the edits.
    orderDraftState.value = null
    hiddenDraftState.value = null
    lockedDraftState.value = null
    selectedOrderCategoryState.value = null
    editModeState.value = null
    // hiddenCategoryIds is the set from before the save, so both it and the draft are checked.
    // Example: with category 12 selected and hidden in the draft, the selection moves to all
    // channels.
    if (hiddenCategoryIds.contains(selectedCategoryState.value) ||
        (hiddenDraft ?: emptySet()).contains(selectedCategoryState.value)
    ) {
        selectedCategoryState.value = "__all_live__"
    }
    // Only a saved lock draft can force the selection away; the unlock is dropped so a newly
    // locked category cannot stay open.
    if (saveChanges && (lockedDraft ?: emptySet()).contains(selectedCategoryState.value)) {
        unlockedCategoryState.value = null
        // Candidates in the order the column shows them: all channels, favourites when that tab is
        // offered and has entries, then the catalogue's categories.
        val candidates = buildList {
            add("__all_live__")
            if (hasFavoritesTab && preferencesState.value.favoriteIds.isNotEmpty()) {
                add("__favorite_live__")
            }
            addAll(categories.map { it.id })
        }
        // Falls back to a placeholder id when every category is locked.
        val firstUnlocked = candidates.firstOrNull { !(lockedDraft ?: emptySet()).contains(it) }
        // With every candidate locked, the selection becomes an id that none of the special
        // branches of channelsForCategory match, so the list holds only channels whose category id
        // equals it.
        selectedCategoryState.value = firstUnlocked ?: "__macaw_blocked_category__"
        return
    }
}

internal fun confirmCategoryEdit(
    editModeState: MutableState<CategoryEditMode?>,
    hiddenCategoryIds: Set<String>,
    hiddenDraftState: MutableState<Set<String>?>,
    lockedDraftState: MutableState<Set<String>?>,
    orderDraftState: MutableState<List<String>?>,
    repository: CategoryOrderPreferencesRepository,
    profileId: String,
    orderVersionState: MutableState<Int>,
    visibilityVersionState: MutableState<Int>,
    selectedOrderCategoryState: MutableState<String?>,
    selectedCategoryState: MutableState<String>,
    unlockedCategoryState: MutableState<String?>,
    hasFavoritesTab: Boolean,
    categories: List<XtreamCategory>,
    preferencesState: MutableState<LibraryPreferencesSnapshot>,
    statusMessageState: MutableState<String?>
) {
    // The mode is read first because exitCategoryEdit sets the state to null.
    val mode = editModeState.value
    exitCategoryEdit(
        hiddenCategoryIds,
        hiddenDraftState,
        lockedDraftState,
        editModeState,
        orderDraftState,
        repository,
        profileId,
        orderVersionState,
        visibilityVersionState,
        selectedOrderCategoryState,
        selectedCategoryState,
        unlockedCategoryState,
        hasFavoritesTab,
        categories,
        preferencesState,
        true
    )
    // Each mode has its own success message, shown above the category column by
    // CategoryStatusMessage; with no mode active the message is cleared.
    statusMessageState.value = when (mode) {
        CategoryEditMode.REORDER -> "Category order saved successfully."
        CategoryEditMode.HIDE -> "Category visibility updated successfully."
        CategoryEditMode.LOCK -> "Parental control settings updated successfully."
        null -> null
    }
}

/**
 * Runs the activity's back dispatch as if Back were pressed; with no dispatcher nothing happens.
 */
internal fun pressBack(backPressedDispatcher: OnBackPressedDispatcher?) {
    backPressedDispatcher?.onBackPressed()
}

internal fun openChannelActionMenu(channelActionMenuOpenState: MutableState<Boolean>) {
    channelActionMenuOpenState.value = true
}

/**
 * Channel Up in fullscreen: steps one place towards the start of the fullscreen sequence, doing
 * nothing on its first channel.
 */
internal fun switchToPreviousFullscreenChannel(
    programsByChannel: SnapshotStateMap<Int, List<XtreamProgram>>,
    fullscreenChannel: MutableState<XtreamChannel?>,
    reorderedIds: List<Int>?,
    channels: List<XtreamChannel>,
    filteredLiveChannels: List<XtreamChannel>,
    groupChannels: List<XtreamChannel>,
    legacyFavoriteChannels: List<XtreamChannel>,
    librarySnapshot: MutableState<LibraryPreferencesSnapshot>,
    hiddenCategoryIds: Set<String>,
    selectedCategory: MutableState<String?>,
    lastPlayedChannel: MutableState<XtreamChannel?>,
    currentProgram: MutableState<XtreamProgram?>
) {
    switchFullscreenChannel(
        programsByChannel,
        fullscreenChannel,
        reorderedIds,
        channels,
        filteredLiveChannels,
        groupChannels,
        legacyFavoriteChannels,
        librarySnapshot,
        hiddenCategoryIds,
        selectedCategory,
        lastPlayedChannel,
        currentProgram,
        -1
    )
}

/**
 * Channel Down in fullscreen: steps one place towards the end of the fullscreen sequence, doing
 * nothing on its last channel.
 */
internal fun switchToNextFullscreenChannel(
    programsByChannel: SnapshotStateMap<Int, List<XtreamProgram>>,
    fullscreenChannel: MutableState<XtreamChannel?>,
    reorderedIds: List<Int>?,
    channels: List<XtreamChannel>,
    filteredLiveChannels: List<XtreamChannel>,
    groupChannels: List<XtreamChannel>,
    legacyFavoriteChannels: List<XtreamChannel>,
    librarySnapshot: MutableState<LibraryPreferencesSnapshot>,
    hiddenCategoryIds: Set<String>,
    selectedCategory: MutableState<String?>,
    lastPlayedChannel: MutableState<XtreamChannel?>,
    currentProgram: MutableState<XtreamProgram?>
) {
    switchFullscreenChannel(
        programsByChannel,
        fullscreenChannel,
        reorderedIds,
        channels,
        filteredLiveChannels,
        groupChannels,
        legacyFavoriteChannels,
        librarySnapshot,
        hiddenCategoryIds,
        selectedCategory,
        lastPlayedChannel,
        currentProgram,
        1
    )
}

internal fun showEpgGrid(epgGridVisibleState: MutableState<Boolean>) {
    epgGridVisibleState.value = true
}

internal fun ignoreCatchupDismiss() {
}

internal fun ignoreCatchupRefresh() {
}

internal fun playCatchupProgram(
    controller: LivePlayerController,
    client: XtreamClient,
    session: XtreamSession,
    catchupPlaybackState: MutableState<CatchupPlayback?>,
    catchupProgramState: MutableState<XtreamCatchupProgram?>,
    channel: XtreamChannel,
    program: XtreamCatchupProgram
) {
    // Catch-up playback is stored first, which makes the live playback effect return early instead
    // of replacing this stream and shows the catch-up player box over the screen.
    catchupPlaybackState.value = CatchupPlayback(channel, program)
    // The chosen programme is cleared once it is handed to the player.
    catchupProgramState.value = null
    // The catch-up address is built from the credentials, channel and programme, and isCatchup
    // marks the stream as catch-up for the controller.
    controller.play(
        channel.id,
        program.title,
        client.catchupStreamUrl(session.credentials, channel, program),
        isCatchup = true
    )
}

internal fun stopCatchupPlayback(
    controller: LivePlayerController,
    catchupPlaybackState: MutableState<CatchupPlayback?>,
    playerEpochState: MutableState<Int>
) {
    catchupPlaybackState.value = null
    controller.stopAndClear()
    // Bumping the player epoch restarts the live playback effect keyed on it, so the channel that
    // was in the preview before catch-up plays again.
    playerEpochState.value = playerEpochState.value + 1
}

/**
 * Same steps as stopCatchupPlayback; LiveGuideScreen calls it when the player reports STATE_ENDED
 * while catch-up is active.
 */
internal fun finishCatchupPlayback(
    controller: LivePlayerController,
    catchupPlaybackState: MutableState<CatchupPlayback?>,
    playerEpochState: MutableState<Int>
) {
    catchupPlaybackState.value = null
    controller.stopAndClear()
    playerEpochState.value = playerEpochState.value + 1
}

internal fun focusReturnTarget(
    returnFocusTargetState: MutableState<GuideFocusTarget>,
    focusTokenState: MutableState<Int>,
    focusCommandState: MutableState<GuideFocusCommand?>
) {
    // Requeues the target last stored as the return target, for example when Down is pressed in
    // the top navigation row.
    enqueueFocus(focusTokenState, focusCommandState, returnFocusTargetState.value)
}

internal fun clearEpgGridJumpTarget(epgGridJumpTargetState: MutableState<GuideProgramKey?>) {
    // Clears the programme that the grid should focus after a window shift, so the same jump is
    // not repeated.
    epgGridJumpTargetState.value = null
}

internal fun openChannelSearch(channelSearchOpenState: MutableState<Boolean>) {
    channelSearchOpenState.value = true
}

internal fun updateChannelSearchQuery(channelSearchQueryState: MutableState<String>, query: String) {
    channelSearchQueryState.value = query
}

/** Applies a click on a category row according to the active edit mode. */
internal fun toggleCategoryInEdit(
    editableCategoryIds: HashSet<String>,
    editModeState: MutableState<CategoryEditMode?>,
    selectedOrderCategoryState: MutableState<String?>,
    hiddenDraftState: MutableState<Set<String>?>,
    lockedDraftState: MutableState<Set<String>?>,
    categoryId: String
) {
    // REORDER example: clicking category 5 holds it; clicking 5 again releases it; clicking 6
    // while 5 is held holds 6 instead. Ids outside editableCategoryIds, such as the virtual heads
    // that LiveGuideScreen leaves out, are ignored in all three modes.
    when (editModeState.value) {
        CategoryEditMode.REORDER -> if (editableCategoryIds.contains(categoryId)) {
            selectedOrderCategoryState.value =
                if (categoryId == selectedOrderCategoryState.value) null else categoryId
        }
        CategoryEditMode.HIDE -> if (editableCategoryIds.contains(categoryId)) {
            // HIDE and LOCK add the id to their draft or remove it with toggle; a draft that is
            // still null counts as empty.
            hiddenDraftState.value = (hiddenDraftState.value ?: emptySet()).toggle(categoryId)
        }
        CategoryEditMode.LOCK -> if (editableCategoryIds.contains(categoryId)) {
            lockedDraftState.value = (lockedDraftState.value ?: emptySet()).toggle(categoryId)
        }
        null -> Unit
    }
}

/** Selects a category, asking for the PIN first when it is locked and not yet unlocked. */
internal fun selectCategory(
    lockedCategoryIds: Set<String>,
    unlockedCategoryState: MutableState<String?>,
    pinPromptCategoryState: MutableState<String?>,
    selectedCategoryState: MutableState<String>,
    categoryId: String
) {
    // A locked category that is not the currently unlocked one opens the PIN prompt and leaves the
    // selection unchanged until the PIN is verified.
    if (lockedCategoryIds.contains(categoryId) && unlockedCategoryState.value != categoryId) {
        pinPromptCategoryState.value = categoryId
    } else {
        // Moving to a different category drops the unlock, so going back to a locked category asks
        // for the PIN again.
        if (selectedCategoryState.value != categoryId) {
            unlockedCategoryState.value = null
        }
        selectedCategoryState.value = categoryId
    }
}

/** Focuses the channel last used in the selected category, or its first channel. */
internal fun focusSelectedCategoryChannel(
    channelIdByCategory: SnapshotStateMap<String, Int>,
    selectedCategoryState: MutableState<String>,
    liveChannels: List<XtreamChannel>,
    recentChannels: List<XtreamChannel>,
    searchResults: List<XtreamChannel>,
    preferencesState: MutableState<LibraryPreferencesSnapshot>,
    lockedCategoryIds: Set<String>,
    unlockedCategoryState: MutableState<String?>,
    focusTokenState: MutableState<Int>,
    focusCommandState: MutableState<GuideFocusCommand?>,
    focusedCategoryId: String
) {
    // The selected category is read from state, so after a PIN prompt held the change back, the
    // channels looked up are still those of the previous category.
    val categoryId = selectedCategoryState.value
    val categoryChannels = channelsForCategory(
        liveChannels,
        recentChannels,
        searchResults,
        preferencesState,
        lockedCategoryIds,
        unlockedCategoryState,
        categoryId
    )
    val rememberedChannelId = channelIdByCategory[categoryId]
    // The channel last used in this category wins when it is still listed; otherwise the first
    // channel is used, and an empty category queues no focus move.
    val channel = categoryChannels.firstOrNull { rememberedChannelId != null && it.id == rememberedChannelId }
        ?: categoryChannels.firstOrNull()
    if (channel != null) {
        enqueueFocus(focusTokenState, focusCommandState, GuideFocusTarget.Channel(channel.id))
    }
}

internal fun focusCategory(
    focusTokenState: MutableState<Int>,
    focusCommandState: MutableState<GuideFocusCommand?>,
    categoryId: String
) {
    enqueueFocus(focusTokenState, focusCommandState, GuideFocusTarget.Category(categoryId))
}

internal fun moveFromCategoryToLiveTab(
    returnFocusTargetState: MutableState<GuideFocusTarget>,
    focusTokenState: MutableState<Int>,
    focusCommandState: MutableState<GuideFocusCommand?>,
    categoryId: String
) {
    // Remembers this category as the return target, so Down from the top bar comes back to it.
    returnFocusTargetState.value = GuideFocusTarget.Category(categoryId)
    enqueueFocus(focusTokenState, focusCommandState, GuideFocusTarget.LiveTab)
}

internal fun moveFromCategoriesToLiveTab(
    currentCategoryId: String?,
    editModeState: MutableState<CategoryEditMode?>,
    returnFocusTargetState: MutableState<GuideFocusTarget>,
    focusTokenState: MutableState<Int>,
    focusCommandState: MutableState<GuideFocusCommand?>
) {
    // Left in edit mode does nothing, so focus stays in the category list while categories are
    // edited.
    if (editModeState.value == null) {
        if (currentCategoryId != null) {
            returnFocusTargetState.value = GuideFocusTarget.Category(currentCategoryId)
        }
        enqueueFocus(focusTokenState, focusCommandState, GuideFocusTarget.LiveTab)
    }
}

internal fun moveFromPreviewToLiveTab(
    returnFocusTargetState: MutableState<GuideFocusTarget>,
    focusTokenState: MutableState<Int>,
    focusCommandState: MutableState<GuideFocusCommand?>
) {
    // Remembers the preview as the return target before focus moves to the top bar.
    returnFocusTargetState.value = GuideFocusTarget.Preview
    enqueueFocus(focusTokenState, focusCommandState, GuideFocusTarget.LiveTab)
}

internal fun focusPreviewExitTarget(
    previewExitTargetState: MutableState<GuideFocusTarget>,
    focusTokenState: MutableState<Int>,
    focusCommandState: MutableState<GuideFocusCommand?>
) {
    enqueueFocus(focusTokenState, focusCommandState, previewExitTargetState.value)
}

internal fun openPreviewChannelMenu(
    previewChannelState: MutableState<XtreamChannel?>,
    channelActionMenuOpenState: MutableState<Boolean>
) {
    // Without a preview channel the menu has nothing to act on, so it stays closed.
    if (previewChannelState.value != null) {
        channelActionMenuOpenState.value = true
    }
}

/** Opens the category playlist when enabled, otherwise runs [openDefault]. */
internal fun openCategoryPlaylist(
    usePlaylist: Boolean,
    openDefault: () -> Unit,
    selectedCategoryState: MutableState<String>,
    playlistCategoryState: MutableState<String>,
    liveChannels: List<XtreamChannel>,
    recentChannels: List<XtreamChannel>,
    searchResults: List<XtreamChannel>,
    preferencesState: MutableState<LibraryPreferencesSnapshot>,
    lockedCategoryIds: Set<String>,
    unlockedCategoryState: MutableState<String?>,
    playlistChannelsState: MutableState<List<XtreamChannel>>,
    playlistVisibleState: MutableState<Boolean>
) {
    // With the playlist disabled the default action runs and the playlist states are left
    // untouched.
    if (!usePlaylist) {
        openDefault()
    } else {
        playlistCategoryState.value = selectedCategoryState.value
        // toList copies the channels, so the playlist keeps the list it opened with even if the
        // category changes later.
        playlistChannelsState.value = channelsForCategory(
            liveChannels,
            recentChannels,
            searchResults,
            preferencesState,
            lockedCategoryIds,
            unlockedCategoryState,
            selectedCategoryState.value
        ).toList()
        // The playlist becomes visible only after its category and channels are set.
        playlistVisibleState.value = true
    }
}

internal fun openGuideSettings(guideSettingsOpenState: MutableState<Boolean>) {
    guideSettingsOpenState.value = true
}

internal fun focusFirstChannel(
    channels: List<XtreamChannel>,
    focusTokenState: MutableState<Int>,
    focusCommandState: MutableState<GuideFocusCommand?>
) {
    val channel = channels.firstOrNull()
    if (channel != null) {
        // An empty channel list queues no focus command, so focus stays where it is.
        enqueueFocus(focusTokenState, focusCommandState, GuideFocusTarget.Channel(channel.id))
    }
}

/** Clears the stored live playback preferences and returns to the "all" category. */
internal fun resetLivePlaybackPreferences(
    repository: LivePlaybackPreferencesRepository,
    profileId: String,
    livePlaybackPreferencesState: MutableState<LivePlaybackSnapshot>,
    selectedCategoryState: MutableState<String>,
    focusTokenState: MutableState<Int>,
    focusCommandState: MutableState<GuideFocusCommand?>
) {
    // Preferences are cleared and then reloaded, so the state holds what the repository reports
    // after clearing rather than an assumed empty value.
    repository.clear(profileId)
    livePlaybackPreferencesState.value = repository.load(profileId)
    // The selection returns to all channels and focus moves to that category row.
    selectedCategoryState.value = "__all_live__"
    enqueueFocus(focusTokenState, focusCommandState, GuideFocusTarget.Category("__all_live__"))
}

internal fun requestFocusOn(requester: FocusRequester) {
    // Asks for focus without catching anything; requestFocus throws IllegalStateException when the
    // requester is not attached, which tryRequestFocus turns into false instead.
    requester.requestFocus()
}

internal fun focusFirstRecentChannel(
    channels: List<XtreamChannel>,
    focusTokenState: MutableState<Int>,
    focusCommandState: MutableState<GuideFocusCommand?>
) {
    val channel = channels.firstOrNull()
    if (channel != null) {
        enqueueFocus(focusTokenState, focusCommandState, GuideFocusTarget.Channel(channel.id))
    }
}

internal fun focusRecentlyWatchedCategory(
    focusTokenState: MutableState<Int>,
    focusCommandState: MutableState<GuideFocusCommand?>
) {
    // Queues focus on the recently watched row through the shared focus queue.
    enqueueFocus(focusTokenState, focusCommandState, GuideFocusTarget.Category(RECENTLY_WATCHED_CATEGORY_ID))
}

internal fun focusFirstCategoryChannel(
    channels: List<XtreamChannel>,
    focusTokenState: MutableState<Int>,
    focusCommandState: MutableState<GuideFocusCommand?>
) {
    val channel = channels.firstOrNull()
    if (channel != null) {
        enqueueFocus(focusTokenState, focusCommandState, GuideFocusTarget.Channel(channel.id))
    }
}

/**
 * Resets the pending request and focuses the selected category when it is listed, otherwise
 * [fallbackCategoryId].
 */
internal fun returnFocusToCategories(
    pendingRequests: MutableSharedFlow<String?>,
    categoryIds: List<String>,
    fallbackCategoryId: String?,
    selectedCategoryState: MutableState<String>,
    focusTokenState: MutableState<Int>,
    focusCommandState: MutableState<GuideFocusCommand?>
) {
    // A null is offered to the pending request flow first; tryEmit never suspends, so this call
    // returns even when the value cannot be delivered.
    pendingRequests.tryEmit(null)
    val selectedCategoryId = selectedCategoryState.value
    // Example: with category 7 selected and listed, focus goes to 7; if 7 is not in categoryIds,
    // fallbackCategoryId is used, and a null fallback queues nothing.
    val target = selectedCategoryId.takeIf { categoryIds.contains(it) } ?: fallbackCategoryId
    if (target != null) {
        enqueueFocus(focusTokenState, focusCommandState, GuideFocusTarget.Category(target))
    }
}

internal fun focusTarget(
    focusTokenState: MutableState<Int>,
    focusCommandState: MutableState<GuideFocusCommand?>,
    target: GuideFocusTarget
) {
    enqueueFocus(focusTokenState, focusCommandState, target)
}

internal fun focusProgram(
    epgGridScrollIndexState: MutableState<Int>,
    focusTokenState: MutableState<Int>,
    focusCommandState: MutableState<GuideFocusCommand?>,
    scrollIndex: Int,
    target: GuideProgramKey
) {
    // A failed channel lookup gives -1 from indexOfFirst; coerceAtLeast turns it into 0, so the
    // grid scrolls to the top row instead of an invalid index.
    epgGridScrollIndexState.value = scrollIndex.coerceAtLeast(0)
    enqueueFocus(focusTokenState, focusCommandState, GuideFocusTarget.Program(target))
}

private fun selectGuideFocusTarget(
    channelPreviewSelectionRelay: MutableSharedFlow<XtreamChannel?>,
    channelFirstItemRequester: FocusRequester,
    channelListFocusRequester: FocusRequester,
    selectedCategory: MutableState<String>,
    target: GuideFocusTarget,
) {
    // Emitting null to the selection relay ends any preview still pending for an earlier channel,
    // because its collector in LiveGuideScreen uses collectLatest, which cancels the previous
    // block when a new value arrives.
    channelPreviewSelectionRelay.tryEmit(null)
    // In recently watched the first item's requester takes focus; in every other category focus
    // goes to the channel list's requester.
    if (selectedCategory.value == "__recently_watched_live__") {
        channelFirstItemRequester.requestFocus()
    } else {
        channelListFocusRequester.requestFocus()
    }
}

private fun previewAndSelectChannel(
    previewFocusRelay: MutableSharedFlow<GuidePreviewFocus?>,
    channelPreviewSelectionRelay: MutableSharedFlow<XtreamChannel?>,
    rememberedCategoryChannelIds: SnapshotStateMap<String, Int>,
    selectedCategory: MutableState<String>,
    channel: XtreamChannel,
) {
    // Focus on a channel feeds both relays: details follow through the focus relay, and the
    // preview modes that play on focus receive the channel through the selection relay.
    previewFocusRelay.tryEmit(GuidePreviewFocus(channel = channel))
    channelPreviewSelectionRelay.tryEmit(channel)
    // The channel is remembered for the selected category, so returning to that category later
    // focuses it again.
    rememberedCategoryChannelIds[selectedCategory.value] = channel.id
}

private fun onChannelClickedWithPreview(
    settingsController: MacawSettingsController,
    focusedChannel: MutableState<XtreamChannel?>,
    focusedChannelId: MutableState<Int?>,
    showPlayConfirmDialog: MutableState<Boolean>,
    channel: XtreamChannel,
) {
    // With preview OFF a click stores the channel and raises the play flag at once. In the other
    // modes the first click makes the channel the preview, and a second click on it raises the
    // flag. LiveGuideScreen passes fullscreenVisible as that flag, so raising it opens fullscreen.
    when (settingsController.settings.channelPreviewMode) {
        ChannelPreviewMode.OFF -> {
            focusedChannel.value = channel
            focusedChannelId.value = channel.id
            showPlayConfirmDialog.value = true
        }
        else -> {
            // A second click on the channel already being previewed opens the play prompt.
            if (focusedChannel.value?.id == channel.id) {
                showPlayConfirmDialog.value = true
            } else {
                focusedChannel.value = channel
            }
        }
    }
}

private fun focusChannelPreview(
    channelPreviewSelectionRelay: MutableSharedFlow<XtreamChannel?>,
    previewFocusRelay: MutableSharedFlow<GuidePreviewFocus?>,
    channel: XtreamChannel,
) {
    // Cancels any pending channel preview through the null emission, then shows the channel's
    // details; no playback starts.
    channelPreviewSelectionRelay.tryEmit(null)
    previewFocusRelay.tryEmit(GuidePreviewFocus(channel = channel))
}

private fun toggleFavoriteOrFallback(
    supported: Boolean,
    toast: () -> Unit,
    libraryPreferences: MutableState<LibraryPreferencesSnapshot>,
    lockedCategoryIds: Set<String>,
    visibleChannels: List<XtreamChannel>,
    libraryPreferencesRepository: LibraryPreferencesRepository,
    profileId: String,
    selectedCategory: MutableState<String>,
    focusSerial: MutableState<Int>,
    focusCommand: MutableState<GuideFocusCommand?>,
    channel: XtreamChannel,
) {
    // Without premium support the premium prompt is shown and favourites stay unchanged.
    if (!supported) {
        toast()
        return
    }
    // The new value is the opposite of the current one: a channel not in favoriteIds gets starred,
    // one already in it gets unstarred.
    val favorite = channel.id.toString() !in libraryPreferences.value.favoriteIds
    setChannelFavorite(
        lockedCategoryIds,
        visibleChannels,
        libraryPreferencesRepository,
        profileId,
        libraryPreferences,
        selectedCategory,
        focusSerial,
        focusCommand,
        channel,
        favorite,
    )
}

private fun focusChannelPreviewFromGrid(
    channelPreviewSelectionRelay: MutableSharedFlow<XtreamChannel?>,
    previewFocusRelay: MutableSharedFlow<GuidePreviewFocus?>,
    channel: XtreamChannel,
) {
    // Same two emissions as focusChannelPreview, for focus arriving from the grid.
    channelPreviewSelectionRelay.tryEmit(null)
    previewFocusRelay.tryEmit(GuidePreviewFocus(channel = channel))
}

private fun onChannelReorderClick(
    supported: Boolean,
    toast: () -> Unit,
    reorderingChannelId: MutableState<Int?>,
    scope: CoroutineScope,
    reorderedChannels: MutableState<List<XtreamChannel>?>,
    channelOrderDirty: MutableState<Boolean>,
    channelOrderRevision: MutableState<Int>,
    pendingChannelMove: MutableState<PendingChannelMove?>,
    focusSerial: MutableState<Int>,
    focusCommand: MutableState<GuideFocusCommand?>,
    libraryPreferencesRepository: LibraryPreferencesRepository,
    profileId: String,
    libraryPreferences: MutableState<LibraryPreferencesSnapshot>,
    visibleChannels: List<XtreamChannel>,
    channel: XtreamChannel,
) {
    if (!supported) {
        toast()
        return
    }
    // Pressing reorder on a different channel restarts reordering with that channel and a fresh
    // draft from the visible list, which drops moves not yet saved; pressing it on the channel
    // already moving ends reordering and saves.
    val movingChannelId = reorderingChannelId.value
    if (movingChannelId == null || movingChannelId != channel.id) {
        beginChannelReordering(
            visibleChannels,
            reorderedChannels,
            channelOrderDirty,
            reorderingChannelId,
            focusSerial,
            focusCommand,
            channel,
        )
    } else {
        finishChannelReordering(
            scope,
            reorderedChannels,
            channelOrderDirty,
            channelOrderRevision,
            reorderingChannelId,
            pendingChannelMove,
            focusSerial,
            focusCommand,
            libraryPreferencesRepository,
            profileId,
            libraryPreferences,
            channel.id,
        )
    }
}

private fun previewProgram(
    channelPreviewSelectionRelay: MutableSharedFlow<XtreamChannel?>,
    previewFocusRelay: MutableSharedFlow<GuidePreviewFocus?>,
    channel: XtreamChannel,
    program: XtreamProgram,
    programKey: GuideProgramKey,
) {
    // Focusing a programme cancels a pending channel preview and shows that programme's details
    // with its channel.
    channelPreviewSelectionRelay.tryEmit(null)
    previewFocusRelay.tryEmit(GuidePreviewFocus(channel = channel, program = program))
}

private fun applyCategoryReorder(
    supported: Boolean,
    toast: () -> Unit,
    filteredChoices: List<XtreamCategory>,
    showReorderSheet: MutableState<Boolean>,
    categoryTransientMessage: MutableState<String?>,
    reorderSelection: MutableState<List<String>?>,
    reorderSearch: MutableState<String?>,
    editMode: MutableState<CategoryEditMode?>,
) {
    // When unsupported, the sheet is closed before the toast so the toast is not shown under it.
    if (!supported) {
        showReorderSheet.value = false
        toast()
        return
    }
    // Supported path: the sheet closes, the old status message is cleared, and the order draft
    // starts as the full ordered list, hidden categories included, since LiveGuideScreen passes
    // orderedCategories.
    showReorderSheet.value = false
    categoryTransientMessage.value = null
    reorderSelection.value = filteredChoices.map { it.id }
    // In LiveGuideScreen this state is the held category, so no category is held when reorder
    // editing starts.
    reorderSearch.value = null
    editMode.value = CategoryEditMode.REORDER
}

private fun applyCategoryHide(
    supported: Boolean,
    toast: () -> Unit,
    filteredChoices: Set<String>,
    showReorderSheet: MutableState<Boolean>,
    categoryTransientMessage: MutableState<String?>,
    hideSelection: MutableState<Set<String>?>,
    editMode: MutableState<CategoryEditMode?>,
) {
    // When unsupported, the sheet is closed before the toast so the toast is not shown under it.
    if (!supported) {
        showReorderSheet.value = false
        toast()
        return
    }
    showReorderSheet.value = false
    categoryTransientMessage.value = null
    // The hide draft starts from the categories hidden now, so the user edits the existing set
    // instead of starting over.
    hideSelection.value = filteredChoices
    editMode.value = CategoryEditMode.HIDE
}

private fun openLockDialog(
    showReorderSheet: MutableState<Boolean>,
    categoryTransientMessage: MutableState<String?>,
    showLockDialog: MutableState<Boolean>,
) {
    // Closes the settings sheet and opens the PIN dialog; lock editing begins only after the PIN
    // is verified.
    showReorderSheet.value = false
    categoryTransientMessage.value = null
    showLockDialog.value = true
}

private fun closeAndOpenPanel(
    showReorderSheet: MutableState<Boolean>,
    showChannelSettingsSheet: MutableState<Boolean>,
) {
    // Switches the settings sheet from the main page to the channel information page.
    showReorderSheet.value = false
    showChannelSettingsSheet.value = true
}

private fun closeAndOpenOtherPanel(
    showReorderSheet: MutableState<Boolean>,
    showTimelineSettingsSheet: MutableState<Boolean>,
) {
    // Switches the settings sheet from the main page to the guide layout page.
    showReorderSheet.value = false
    showTimelineSettingsSheet.value = true
}

private fun toggleCategoryTips(
    context: Context,
    showCategoryTips: MutableState<Boolean>,
    categoryTransientMessage: MutableState<String?>,
) {
    // The flag is flipped, then saved to shared preferences and reported in the category status
    // message, each using the new value.
    showCategoryTips.value = !showCategoryTips.value
    saveCategoryTipsVisible(context, showCategoryTips.value)
    categoryTransientMessage.value = if (showCategoryTips.value) "Tips box shown." else "Tips box hidden."
}

private fun onColorfulEpgToggle(
    supported: Boolean,
    toast: () -> Unit,
    settingsController: MacawSettingsController,
    showTimelineSettingsSheet: MutableState<Boolean>,
) {
    if (!supported) {
        // Without premium support the layout page closes before the premium prompt appears, and
        // the setting is not changed.
        showTimelineSettingsSheet.value = false
        toast()
    } else {
        // update receives a copy of the current settings with one field inverted; every other
        // setting carries over unchanged.
        settingsController.update(settingsController.settings.copy(colorfulEpgEnabled = !settingsController.settings.colorfulEpgEnabled))
    }
}

private fun onTimelineToggle(settingsController: MacawSettingsController) {
    settingsController.update(settingsController.settings.copy(currentTimeLineEnabled = !settingsController.settings.currentTimeLineEnabled))
}

private fun onTimelineWidthSelected(
    supported: Boolean,
    toast: () -> Unit,
    settingsController: MacawSettingsController,
    showTimelineSettingsSheet: MutableState<Boolean>,
    timelineScrollOffset: MutableState<Int>,
    newWidth: EpgTimelineWidth,
) {
    if (!supported) {
        showTimelineSettingsSheet.value = false
        toast()
    } else {
        // The timeline scroll offset goes back to 0 together with the width change.
        timelineScrollOffset.value = 0
        settingsController.update(settingsController.settings.copy(epgTimelineWidth = newWidth))
    }
}

private fun onRowSizeSelected(
    supported: Boolean,
    toast: () -> Unit,
    settingsController: MacawSettingsController,
    showTimelineSettingsSheet: MutableState<Boolean>,
    newSize: GuideRowSize,
) {
    if (!supported) {
        showTimelineSettingsSheet.value = false
        toast()
    } else {
        settingsController.update(settingsController.settings.copy(guideRowSize = newSize))
    }
}

private fun onChannelLogosToggle(settingsController: MacawSettingsController) {
    settingsController.update(settingsController.settings.copy(showChannelLogos = !settingsController.settings.showChannelLogos))
}

private fun onChannelNumbersToggle(settingsController: MacawSettingsController) {
    settingsController.update(settingsController.settings.copy(showChannelNumbers = !settingsController.settings.showChannelNumbers))
}

private fun onFavoriteButtonsToggle(
    supported: Boolean,
    toast: () -> Unit,
    settingsController: MacawSettingsController,
    showChannelSettingsSheet: MutableState<Boolean>,
) {
    if (!supported) {
        showChannelSettingsSheet.value = false
        toast()
    } else {
        settingsController.update(settingsController.settings.copy(showFavoriteButtons = !settingsController.settings.showFavoriteButtons))
    }
}

private fun onReorderButtonsToggle(
    supported: Boolean,
    toast: () -> Unit,
    settingsController: MacawSettingsController,
    showChannelSettingsSheet: MutableState<Boolean>,
) {
    if (!supported) {
        showChannelSettingsSheet.value = false
        toast()
    } else {
        settingsController.update(settingsController.settings.copy(showReorderButtons = !settingsController.settings.showReorderButtons))
    }
}

private fun onPreviewModeSelected(
    supported: Boolean,
    toast: () -> Unit,
    settingsController: MacawSettingsController,
    showPreviewSettingsSheet: MutableState<Boolean>,
    newMode: ChannelPreviewMode,
) {
    if (!supported) {
        showPreviewSettingsSheet.value = false
        toast()
    } else {
        settingsController.update(settingsController.settings.copy(channelPreviewMode = newMode))
    }
}

private fun closeSheetAndFocus(
    showSettingsSheet: MutableState<Boolean>,
    focusRequester: FocusRequester,
) {
    showSettingsSheet.value = false
    // Closes a settings page and returns focus to the button that opened it; if that button is not
    // attached, tryRequestFocus just returns false.
    focusRequester.tryRequestFocus()
}

private fun applyCategoryLock(
    selection: Set<String>,
    showLockDialog: MutableState<Boolean>,
    lockSelection: MutableState<Set<String>?>,
    editMode: MutableState<CategoryEditMode?>,
) {
    // After the PIN is verified, lock editing begins with the given set as its draft;
    // LiveGuideScreen passes the ids that are locked now.
    showLockDialog.value = false
    lockSelection.value = selection
    editMode.value = CategoryEditMode.LOCK
}

private fun closeLockSheet(showLockDialog: MutableState<Boolean>) {
    showLockDialog.value = false
}

private fun selectCategory(
    category: String,
    unlockedCategory: MutableState<String?>,
    selectedCategory: MutableState<String>,
    pendingLockedCategory: MutableState<String?>,
) {
    // Runs after a correct PIN: the category is unlocked, selected, and the pending prompt
    // cleared, which closes the dialog.
    unlockedCategory.value = category
    selectedCategory.value = category
    pendingLockedCategory.value = null
}

private fun clearCategorySearch(pendingLockedCategory: MutableState<String?>) {
    // Clears the pending PIN prompt, which closes the dialog without changing the selection.
    pendingLockedCategory.value = null
}

private fun resetCategoryOrder(
    categoryOrderPreferencesRepository: CategoryOrderPreferencesRepository,
    profileId: String,
    categoryOrderVersion: MutableState<Int>,
    resetOrderVersion: MutableState<Int>,
    showResetDialog: MutableState<Boolean>,
    categoryTransientMessage: MutableState<String?>,
    selectedCategory: MutableState<String>,
) {
    // Resets the repository's category settings for the LIVE section.
    categoryOrderPreferencesRepository.reset(
        profileId,
        CategoryOrderSection.LIVE,
    )
    // Both versions are bumped; LiveGuideScreen passes its visibility version as the second, so
    // the order and the hidden and locked sets are all reloaded.
    categoryOrderVersion.value = categoryOrderVersion.value + 1
    resetOrderVersion.value = resetOrderVersion.value + 1
    showResetDialog.value = false
    categoryTransientMessage.value = "Category settings reset successfully."
    // The selection returns to all channels, which is present under any category settings.
    selectedCategory.value = "__all_live__"
}

private fun closeResetDialog(
    showResetDialog: MutableState<Boolean>,
    showReorderSheet: MutableState<Boolean>,
) {
    // Cancelling the reset dialog reopens the settings sheet it was opened from.
    showResetDialog.value = false
    showReorderSheet.value = true
}

private fun clearMessageAndShowPanel(
    categoryTransientMessage: MutableState<String?>,
    showChannelSettingsSheet: MutableState<Boolean>,
) {
    // Clears the status message and opens the given settings page.
    categoryTransientMessage.value = null
    showChannelSettingsSheet.value = true
}

/**
 * Top navigation row: brand, main tabs, optional server badge and the action buttons.
 * Left/right focus is chained across the row; D-pad down on any item calls [onMoveDown].
 * The premium action is only shown while no license is active.
 */
@Composable
private fun MainNavigation(
    serverBadge: String?,
    liveTabRequester: FocusRequester,
    moviesTabRequester: FocusRequester,
    seriesTabRequester: FocusRequester,
    myListTabRequester: FocusRequester,
    refreshServersRequester: FocusRequester,
    premiumRequester: FocusRequester,
    searchRequester: FocusRequester,
    settingsRequester: FocusRequester,
    contentRequester: FocusRequester,
    onMoveDown: () -> Unit,
    onLiveClick: () -> Unit,
    onMoviesClick: () -> Unit,
    onSeriesClick: () -> Unit,
    onMyListClick: () -> Unit,
    onRefreshClick: () -> Unit,
    refreshing: Boolean,
    onPremiumClick: () -> Unit,
    onSearchClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onFocusContent: () -> Unit,
) {
    // The premium action is shown only without an active license, and the Left and Right
    // neighbours of Refresh and Search depend on that choice.
    val licenseActive = LocalMacawEntitlementController.current.state.licenseActive
    val showPremium = !licenseActive

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(68.dp)
            .padding(horizontal = 24.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CompactBrand()
        Spacer(Modifier.width(42.dp))
        // LIVE is passed true for selected, so it is always drawn as the chosen tab on this
        // screen.
        MainTab(
            "LIVE",
            true,
            onLiveClick,
            Modifier
                .testTag("top_tab_live")
                .focusRequester(liveTabRequester)
                .focusProperties { right = moviesTabRequester }
                .onDpadKey(Key.DirectionDown, onMoveDown),
        )
        Spacer(Modifier.width(12.dp))
        MainTab(
            label = "MOVIES",
            onClick = onMoviesClick,
            modifier = Modifier
                .testTag("top_tab_movies")
                .focusRequester(moviesTabRequester)
                .focusProperties {
                    left = liveTabRequester
                    right = seriesTabRequester
                }
                .onDpadKey(Key.DirectionDown, onMoveDown),
        )
        Spacer(Modifier.width(12.dp))
        MainTab(
            label = "SERIES",
            onClick = onSeriesClick,
            modifier = Modifier
                .testTag("top_tab_series")
                .focusRequester(seriesTabRequester)
                .focusProperties {
                    left = moviesTabRequester
                    right = myListTabRequester
                }
                .onDpadKey(Key.DirectionDown, onMoveDown),
        )
        Spacer(Modifier.width(12.dp))
        MainTab(
            label = "MY LIST",
            onClick = onMyListClick,
            modifier = Modifier
                .testTag("top_tab_my_list")
                .focusRequester(myListTabRequester)
                .focusProperties {
                    left = seriesTabRequester
                    right = refreshServersRequester
                }
                .onDpadKey(Key.DirectionDown, onMoveDown),
        )
        // The server badge and its spacer are drawn only when badge text is given.
        if (serverBadge != null) {
            Spacer(Modifier.width(20.dp))
            MacawText(
                serverBadge,
                color = MacawAmber,
                fontSize = 12.sp,
                maxLines = 1,
            )
        }
        Spacer(Modifier.weight(1f))
        GuideIconButton(
            R.drawable.ic_refresh_servers,
            if (refreshing) "Refreshing servers" else "Refresh servers",
            onRefreshClick,
            Modifier
                .testTag("refresh_servers_top")
                .focusRequester(refreshServersRequester)
                .focusProperties {
                    left = myListTabRequester
                    // Right from Refresh goes to Search when the premium action is absent, so the
                    // focus chain has no gap.
                    right = if (showPremium) premiumRequester else searchRequester
                }
                .onDpadKey(Key.DirectionDown, onMoveDown),
        )
        Spacer(Modifier.width(10.dp))
        if (showPremium) {
            MacawPremiumTopAction(
                onPremiumClick,
                Modifier
                    .focusRequester(premiumRequester)
                    .focusProperties {
                        left = refreshServersRequester
                        right = searchRequester
                    }
                    .onDpadKey(Key.DirectionDown, onMoveDown),
            )
            Spacer(Modifier.width(10.dp))
        }
        GuideIconButton(
            R.drawable.ic_search,
            "Search",
            onSearchClick,
            Modifier
                .testTag("search_top")
                .focusRequester(searchRequester)
                .focusProperties {
                    // Mirror of the rule above: Left from Search goes to Premium when present,
                    // otherwise back to Refresh.
                    left = if (showPremium) premiumRequester else refreshServersRequester
                    right = settingsRequester
                }
                .onDpadKey(Key.DirectionDown, onMoveDown),
        )
        Spacer(Modifier.width(10.dp))
        GuideIconButton(
            R.drawable.ic_settings,
            "Settings",
            onSettingsClick,
            Modifier
                .testTag("settings_top")
                .focusRequester(settingsRequester)
                .focusProperties { left = searchRequester }
                .onDpadKey(Key.DirectionDown, onMoveDown),
        )
    }
}

/**
 * Fills a FocusProperties block for one item of a horizontal row. FocusRequester.Cancel stops
 * movement in a direction, so Up and Left are blocked here and Right goes to the given requester.
 */
private fun focusRightOnly(
    requester: FocusRequester,
    focusProperties: FocusProperties,
) {
    focusProperties.left = FocusRequester.Cancel
    focusProperties.right = requester
    focusProperties.up = FocusRequester.Cancel
}

/**
 * Sets both horizontal neighbours explicitly and blocks Up; the three functions below assign the
 * same fields in the same way.
 */
private fun focusLeftRight(
    left: FocusRequester,
    right: FocusRequester,
    focusProperties: FocusProperties,
) {
    focusProperties.left = left
    focusProperties.right = right
    focusProperties.up = FocusRequester.Cancel
}

private fun focusLeftRightAlt(
    left: FocusRequester,
    right: FocusRequester,
    focusProperties: FocusProperties,
) {
    focusProperties.left = left
    focusProperties.right = right
    focusProperties.up = FocusRequester.Cancel
}

private fun focusLeftRightAlt2(
    left: FocusRequester,
    right: FocusRequester,
    focusProperties: FocusProperties,
) {
    focusProperties.left = left
    focusProperties.right = right
    focusProperties.up = FocusRequester.Cancel
}

private fun focusLeftRightAlt3(
    left: FocusRequester,
    right: FocusRequester,
    focusProperties: FocusProperties,
) {
    focusProperties.left = left
    focusProperties.right = right
    focusProperties.up = FocusRequester.Cancel
}

/**
 * Right goes to first when flag is set and to second otherwise; Left is fixed and Up is blocked.
 */
private fun focusConditionalRight(
    left: FocusRequester,
    flag: Boolean,
    first: FocusRequester,
    second: FocusRequester,
    focusProperties: FocusProperties,
) {
    focusProperties.left = left
    focusProperties.right = if (flag) first else second
    focusProperties.up = FocusRequester.Cancel
}

/**
 * Left goes to first when flag is set and to second otherwise; Right is fixed and Up is blocked.
 */
private fun focusConditionalLeft(
    flag: Boolean,
    first: FocusRequester,
    second: FocusRequester,
    right: FocusRequester,
    focusProperties: FocusProperties,
) {
    focusProperties.left = if (flag) first else second
    focusProperties.right = right
    focusProperties.up = FocusRequester.Cancel
}

/**
 * End of a row: Left goes to the given requester, while Right and Up are blocked.
 */
private fun focusLeftOnly(
    requester: FocusRequester,
    focusProperties: FocusProperties,
) {
    focusProperties.left = requester
    focusProperties.right = FocusRequester.Cancel
    focusProperties.up = FocusRequester.Cancel
}

/**
 * Round icon button of the top bar; focus scales it up by 4% and swaps its background, ring and
 * icon tint.
 */
@Composable
private fun GuideIconButton(
    icon: Int,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .scale(if (focused) 1.04f else 1f)
            .size(42.dp)
            .clip(RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .background(if (focused) MacawFocusSurface else MacawControlSurface)
            .border(
                width = 2.dp,
                color = if (focused) MacawFocusRing else Color.Transparent,
                shape = RoundedCornerShape(50),
            ),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(icon),
            contentDescription = contentDescription,
            modifier = Modifier.size(21.dp),
            colorFilter = ColorFilter.tint(if (focused) MacawFocusContent else MacawControlIcon),
        )
    }
}

// Focusable tab button; its background, ring and text colours follow the focus and selection state.
@Composable
private fun MainTab(label: String, selected: Boolean = false, onClick: () -> Unit, modifier: Modifier = Modifier) {
    var focused by remember { mutableStateOf(false) }
    val settings = LocalMacawSettingsController.current.settings
    // The default text colour depends on the theme; the when inside the box then overrides it,
    // with focus first and selection second.
    var textColor = if (settings.theme == MacawThemeChoice.LIGHT) MacawPaper else MacawMuted
    // Focus outranks selection for both the background and the ring, so a focused selected tab
    // shows focus colours.
    val background = when {
        focused -> MacawFocusSurface
        !selected -> Color.Transparent
        else -> MacawSelectionSurface
    }
    val ringColor = when {
        focused -> MacawFocusRing
        !selected -> Color.Transparent
        else -> MacawTeal
    }
    Box(
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .scale(if (focused) 1.04f else 1f)
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .background(background)
            .border(2.dp, ringColor, RoundedCornerShape(8.dp))
            .padding(horizontal = 18.dp, vertical = 11.dp),
        contentAlignment = Alignment.TopStart
    ) {
        textColor = when {
            focused -> MacawFocusSurfaceContent
            selected -> MacawPaper
            else -> textColor
        }
        MacawText(label, color = textColor, fontSize = 12.sp, fontWeight = FontWeight.Black, letterSpacing = 1.2.sp)
    }
}

@Composable
private fun LiveCategoryColumn(
    categories: List<XtreamCategory>,
    selectedId: String?,
    itemFocus: Map<String, FocusRequester>,
    channels: List<XtreamChannel>,
    favoriteIds: Set<String>,
    recentChannels: List<XtreamChannel>,
    hiddenChannelIds: Set<String>,
    counts: Map<String, Int>,
    listState: LazyListState,
    headerFocus: FocusRequester,
    listFocus: FocusRequester,
    onExitLeft: () -> Unit,
    editMode: CategoryEditMode?,
    heldCategoryId: String?,
    searching: Boolean,
    searchTitle: String,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    collapsed: Set<String>,
    hidden: Set<String>,
    locked: Set<String>,
    favoriteFolders: Set<String>,
    pinnedFavoriteFolderId: String?,
    favoriteStreamFolderIds: Set<String>,
    onSelect: (String) -> Unit,
    onToggleCollapse: (Int) -> Unit,
    onToggleFavoriteFolder: (String) -> Unit,
    onToggleFavorite: (String) -> Unit,
    onConsumeCategory: (String) -> Unit,
    onStartSearch: (String) -> Unit,
    onCollapse: () -> Unit,
    onMoveCategories: (Int) -> Unit,
    showTips: Boolean,
) {
    // Scope for the scroll-then-focus page turns that category rows launch.
    val scope = rememberCoroutineScope()
    val showFavorites = favoriteIds.isNotEmpty()
    val showRecent = recentChannels.isNotEmpty()
    // Virtual heads come before the provider's own categories.
    val items = remember(categories, showFavorites, showRecent) {
        // All channels always comes first; recently watched and favourites are added only when
        // they have entries. Example: with no favourites and three recent channels the list starts
        // All channels, Recently watched, then the provider's categories.
        buildList {
            add(XtreamCategory("__all_live__", "All channels"))
            if (showRecent) add(
                XtreamCategory(
                    "__recently_watched_live__",
                    "Recently watched",
                ),
            )
            if (showFavorites) add(
                XtreamCategory(
                    "__favorite_live__",
                    "★ Favorites",
                ),
            )
            addAll(categories)
        }
    }
    // The search index is rebuilt only when the item list changes, and the results only when the
    // index or the query changes.
    val searchIndex = remember(items) { CategorySearchIndex(items) }
    val searchResults = remember(searchIndex, searchQuery) {
        searchIndex.search(searchQuery)
    }
    Column(
        modifier = Modifier
            .width(220.dp)
            .fillMaxHeight()
            .clip(RoundedCornerShape(12.dp))
            .background(MacawSidebar)
            .padding(10.dp),
    ) {
        // Tips are built only while the tips box is enabled; holding a category in REORDER changes
        // their wording.
        val tips = if (showTips) categoryNavigationTips(editMode, heldCategoryId != null) else emptyList()
        // Back from the header leaves for the channel list only outside edit mode.
        val collapseCategory = remember(editMode, onCollapse) {
            {
                if (editMode == null) onCollapse()
            }
        }
        // The keyboard's search action opens the first result; with no results nothing happens.
        val playMatch = remember(searchResults, onConsumeCategory) {
            {
                val id = searchResults.firstOrNull()?.id
                if (id != null) onConsumeCategory(id)
            }
        }
        // autoFocusHeader is false in edit mode, which keeps the search field from taking focus
        // while categories are being edited.
        CategoryPanelHeader(
            tips = tips,
            searching = searching,
            headerFocus = headerFocus,
            listFocus = listFocus,
            onExitLeft = onExitLeft,
            onBack = collapseCategory,
            onPlayFirstMatch = playMatch,
            autoFocusHeader = editMode == null,
            searchTitle = searchTitle,
            onSearchQueryChange = onSearchQueryChange,
        )
        BoundaryOnlyCategoryFocus {
            CategoryPanel(
                visibleCategories = searchResults,
                counts = counts,
                selectedId = selectedId,
                editMode = editMode,
                heldCategoryId = heldCategoryId,
                collapsed = collapsed,
                hidden = hidden,
                locked = locked,
                favoriteFolders = favoriteFolders,
                pinnedFavoriteFolderId = pinnedFavoriteFolderId,
                favoriteStreamFolderIds = favoriteStreamFolderIds,
                favoriteIds = favoriteIds,
                hiddenChannelIds = hiddenChannelIds,
                recentChannels = recentChannels,
                channels = channels,
                itemFocus = itemFocus,
                listState = listState,
                headerFocus = headerFocus,
                onSelect = onSelect,
                onToggleCollapse = onToggleCollapse,
                onToggleFavoriteFolder = onToggleFavoriteFolder,
                onToggleFavorite = onToggleFavorite,
                onConsumeCategory = onConsumeCategory,
                onStartSearch = onStartSearch,
                scope = scope,
                onExitLeft = onExitLeft,
                onMoveCategories = onMoveCategories,
            )
        }
    }
}

/**
 * Moves focus by [delta] rows from [index]. A target row with a focus requester takes focus
 * directly; otherwise, or when the list has to scroll to the target's page first, the target id
 * is handed to [onMoveToCategory].
 */
internal fun moveCategoryFocus(
    listState: LazyListState,
    categories: List<XtreamCategory>,
    itemFocus: Map<String, FocusRequester>,
    onMoveToCategory: (String) -> Unit,
    scope: CoroutineScope,
    index: Int,
    delta: Int,
) {
    // pageFocusMove clamps the target to the list and reports whether the list must turn a page
    // before focus can land.
    val move = pageFocusMove(listState, index, delta, categories.size)
    // Already at the boundary.
    if (move.targetIndex == index) return

    // The target id is taken from the category list at the clamped index.
    val targetId = categories[move.targetIndex].id

    // The target row is fully visible: its requester is tried directly, and if it is missing or
    // not attached the id goes to onMoveToCategory instead.
    if (move.pageStartIndex == null) {
        val requester = itemFocus[targetId]
        if (requester != null && requester.tryRequestFocus()) return
        onMoveToCategory(targetId)
        return
    }
    // For a page turn the list scrolls so the page starts at the computed item, one frame passes,
    // and only then is the target id handed on.
    scope.launch {
        listState.scrollToItem(move.pageStartIndex)
        // Let the target row compose before moving to it.
        withFrameNanos { }
        onMoveToCategory(targetId)
    }
}

// The GuideCategory composable draws one category row with its focus, selection and edit-mode visuals.
@Composable
internal fun GuideCategory(
    categoryId: String,
    title: String,
    count: Int,
    selected: Boolean,
    editMode: CategoryEditMode?,
    showMoveHandle: Boolean,
    editMarked: Boolean,
    hidden: Boolean,
    locked: Boolean,
    blockRepeatedUp: Boolean,
    onClick: () -> Unit,
    focusRequester: FocusRequester,
    hasChannels: Boolean,
    onMoveToChannels: () -> Unit,
    onMoveToTopBar: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val contentColor = if (focused) MacawFocusSurfaceContent else MacawPaper
    // Bold marks the selected, focused or edit-marked row; every other row uses medium weight.
    val categoryWeight = if (selected || focused || editMarked) FontWeight.Bold else FontWeight.Medium
    // Focus colours win over the edit mark, and the edit mark over plain selection.
    val rowColor = when {
        focused -> MacawFocusSurface
        editMarked -> MacawAmber.copy(alpha = 0.28f)
        selected -> MacawPanelStrong
        else -> Color.Transparent
    }
    val rowShape = RoundedCornerShape(8.dp)
    val rowBorder = when {
        focused -> MacawFocusRing
        editMarked -> MacawAmber
        else -> Color.Transparent
    }
    // A category held in REORDER is drawn 2.5% larger, so the picked-up row stands out from its
    // neighbours.
    val rowScale = if (editMode == CategoryEditMode.REORDER && editMarked) 1.025f else 1f

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(focusRequester)
            .focusProperties { canFocus = true }
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (event.key) {
                    // Left always leaves for the top bar, and the event is consumed.
                    Key.DirectionLeft -> {
                        onMoveToTopBar()
                        true
                    }

                    // Right enters the channels only when this category has any; the key is
                    // consumed either way, so focus never moves right into an empty area.
                    Key.DirectionRight -> {
                        if (hasChannels) {
                            onMoveToChannels()
                        }
                        true
                    }

                    Key.DirectionUp -> {
                        // Held-down Up is ignored while repeated moves are blocked
                        if (!blockRepeatedUp || event.nativeKeyEvent.repeatCount <= 0) {
                            onMoveUp()
                        }
                        true
                    }

                    // Down is consumed and handled by onMoveDown, so movement through the list
                    // happens only through the callbacks.
                    Key.DirectionDown -> {
                        onMoveDown()
                        true
                    }

                    else -> false
                }
            }
            .onFocusChanged { focused = it.isFocused }
            .testTag("guide_category_$categoryId")
            .scale(rowScale)
            .clip(rowShape)
            .clickable(onClick = onClick)
            .background(rowColor)
            .border(2.dp, rowBorder, rowShape)
            .padding(
                start = 13.dp,
                top = 10.dp,
                end = 8.dp,
                bottom = 10.dp
            ),
        contentAlignment = Alignment.TopStart
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            MacawMarqueeText(
                title,
                focused,
                modifier = Modifier.weight(1f),
                color = contentColor,
                fontSize = 13.sp,
                fontWeight = categoryWeight
            )
            Spacer(Modifier.width(8.dp))
            MacawText(
                count.toString(),
                color = if (focused) MacawFocusSurfaceContent else MacawMuted,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                softWrap = false,
                maxLines = 1
            )
            // In LOCK mode the indicator's hidden flag carries the edit mark, which
            // CategoryEditIndicators shows as locked or unlocked.
            CategoryEditIndicators(
                editMode = editMode,
                showMoveHandle = showMoveHandle,
                locked = locked,
                hidden = if (editMode == CategoryEditMode.LOCK) editMarked else hidden,
                movingInReorder = editMode == CategoryEditMode.REORDER && editMarked,
                focused = focused
            )
        }
    }
}

// Channel preview on the left, details of the current program on the right.
@Composable
private fun PreviewAndProgramDetails(
    player: ExoPlayer,
    previewChannel: XtreamChannel?,
    focusedChannel: XtreamChannel?,
    program: XtreamProgram?,
    isBuffering: Boolean,
    errorMessage: String?,
    onRetry: () -> Unit,
    focusRequester: FocusRequester,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onSelect: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    // The clock value changes on minute boundaries, which is the resolution of the progress bar
    // and the minutes left.
    val nowEpochSeconds = rememberGuideNowEpochSeconds()
    // Share of the programme already aired, clamped to 0..1. Example: start 1000, end 4600, now
    // 2800 gives 1800 / 3600 = 0.5. The duration is raised to at least 1 so a zero-length
    // programme does not divide by zero.
    val progress = program?.let {
        ((nowEpochSeconds - it.startEpochSeconds).toFloat() / (it.endEpochSeconds - it.startEpochSeconds).coerceAtLeast(1).toFloat()).coerceIn(0f, 1f)
    } ?: 0f
    // Minutes left, rounded up: 61 seconds left gives (61 + 59) / 60 = 2, and an ended programme
    // gives 0.
    val minutesLeft = program?.let { ((it.endEpochSeconds - nowEpochSeconds).coerceAtLeast(0) + 59) / 60 }

    Row(
        modifier = Modifier.fillMaxWidth().height(132.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Box(
            modifier = Modifier
                .width(235.dp)
                .fillMaxHeight()
                .focusRequester(focusRequester)
                .focusProperties {
                    // The preview can take focus only while a channel is in it.
                    canFocus = previewChannel != null
                }
                .onFocusChanged { focused = it.isFocused }
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    when (event.key) {
                        Key.DirectionUp -> { onMoveUp(); true }
                        Key.DirectionDown -> { onMoveDown(); true }
                        // Left and Right are consumed so focus stays on the preview; only Up and
                        // Down leave it, through the callbacks.
                        Key.DirectionLeft, Key.DirectionRight -> true
                        else -> false
                    }
                }
                .clip(RoundedCornerShape(10.dp))
                .clickable(enabled = previewChannel != null) {
                    // With an error shown, OK retries instead of opening fullscreen.
                    if (errorMessage != null) onRetry() else onSelect()
                }
                .background(Color.Black)
                .border(3.dp, if (focused) MacawAmber else Color.Transparent, RoundedCornerShape(10.dp))
                .testTag("player_preview"),
            contentAlignment = Alignment.Center
        ) {
            // Placeholder while nothing plays in the preview.
            if (previewChannel == null) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    MacawText("▶", color = MacawAmber, fontSize = 30.sp)
                    Spacer(modifier = Modifier.height(8.dp))
                    MacawText("Select a channel to watch", color = MacawVideoOverlayTextSecondary, fontSize = 12.sp)
                }
            } else {
                // Video surface without controls, with the status overlay drawn above it.
                PlayerSurface(player, false)
                PlayerStatus(isBuffering, errorMessage, onRetry)
                if (errorMessage != null) {
                    MacawText(
                        if (focused) "PRESS OK TO RETRY" else "SELECT TO RETRY",
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(10.dp),
                        color = if (focused) MacawAmber else Color.White.copy(alpha = .75f),
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
        Spacer(modifier = Modifier.width(16.dp))
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .padding(top = 2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(Color(0xFFDC2626))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    contentAlignment = Alignment.TopStart
                ) { MacawText("• LIVE", color = Color.White, fontSize = 8.sp, fontWeight = FontWeight.Black) }
                Spacer(modifier = Modifier.width(7.dp))
                MacawText(
                    text = focusedChannel?.name ?: "Live channels",
                    color = MacawMuted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    letterSpacing = 1.sp
                )
            }
            Spacer(modifier = Modifier.height(4.dp))
            MacawText(
                text = program?.title ?: "No program information",
                color = MacawPaper,
                fontSize = 18.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 21.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.height(4.dp))
            if (program != null) {
                MacawText(
                    text = "${formatClock(program.startEpochSeconds)} – ${formatClock(program.endEpochSeconds)}  •  ${minutesLeft ?: 0} min left",
                    color = MacawAmber,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(4.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.72f)
                        .height(4.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(MacawBorder),
                    contentAlignment = Alignment.TopStart
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(progress)
                            .fillMaxHeight()
                            .background(MacawFocusRing)
                    )
                }
                Spacer(modifier = Modifier.height(4.dp))
            }
            Box(modifier = Modifier.weight(1f).fillMaxWidth().clipToBounds(), contentAlignment = Alignment.TopStart) {
                MacawText(
                    text = program?.description?.let { if (it.isBlank()) "Description unavailable" else it }
                        ?: "Focus a channel or program to see details.",
                    color = MacawMuted,
                    fontSize = 10.sp,
                    lineHeight = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
            // The fullscreen hints appear only while something plays without an error.
            if (previewChannel != null && errorMessage == null) {
                Spacer(modifier = Modifier.height(4.dp))
                FullscreenGuideHints()
            }
        }
    }
}

// The preview can only take focus while a channel is selected.
internal fun FocusProperties.previewFocusable(channel: XtreamChannel?) {
    canFocus = channel != null
}

/**
 * Copies a focus event into a boolean state used to highlight the preview.
 */
internal fun trackPreviewFocus(focused: MutableState<Boolean>, focusState: FocusState) {
    focused.value = focusState.isFocused
}

// Runs onOpen when a value is present, otherwise onFallback.
internal fun openOrFallback(channelName: String?, onOpen: () -> Unit, onFallback: () -> Unit) {
    // The channel name only serves as a presence check; its text is not used.
    if (channelName != null) onOpen() else onFallback()
}

@Composable
fun FullscreenGuideHints() {
    Box(
        Modifier
            .fillMaxWidth()
            .testTag("guide_fullscreen_hints"),
        contentAlignment = Alignment.TopStart,
    ) {
        // Custom row layout: each child is measured with its minimum sizes removed, the row is as
        // tall as its tallest child, and each child is centred vertically. Example: heights 14, 16
        // and 14 give a row 16 high with vertical offsets 1, 0 and 1.
        Layout(
            content = {
                FullscreenSelectHint()
                Box(
                    Modifier
                        .padding(horizontal = 8.dp)
                        .width(1.dp)
                        .height(16.dp)
                        .background(MacawBorder),
                )
                FullscreenHoldHint()
            },
            modifier = Modifier.fillMaxWidth(),
        ) { measurables, constraints ->
            // Hints are laid out side by side and centred vertically.
            val placeables = measurables.map { it.measure(constraints.copy(minWidth = 0, minHeight = 0)) }
            val height = placeables.maxOfOrNull { it.height } ?: 0
            // The layout takes the full maximum width and places children left to right without
            // wrapping, so hints that are too wide extend past the row's width.
            layout(constraints.maxWidth, height) {
                var x = 0
                placeables.forEach { placeable ->
                    placeable.placeRelative(x, (height - placeable.height) / 2)
                    x += placeable.width
                }
            }
        }
    }
}

/**
 * Hint telling that OK on the preview opens fullscreen.
 */
@Composable
private fun FullscreenSelectHint() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        MacawText(
            "OK",
            modifier = Modifier.border(1.dp, MacawBorder, RoundedCornerShape(4.dp)).padding(horizontal = 4.dp, vertical = 1.dp),
            color = MacawPaper,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 12.sp,
        )
        Spacer(Modifier.width(7.dp))
        MacawText(
            "Select preview for full screen",
            color = MacawMuted,
            fontSize = 10.sp,
            lineHeight = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Hint telling that holding Back opens fullscreen.
 */
@Composable
private fun FullscreenHoldHint() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        MacawText(
            "↩",
            modifier = Modifier.border(1.dp, MacawAmber, RoundedCornerShape(8.dp)).padding(horizontal = 4.dp, vertical = 1.dp),
            color = MacawAmber,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 12.sp,
        )
        Spacer(Modifier.width(7.dp))
        MacawText(
            "Hold Back for full screen",
            color = MacawAmber,
            fontSize = 10.sp,
            lineHeight = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Row under the preview with the catch-up button at the left and the settings button at the right.
 */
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
        // The two buttons name each other as right and left neighbours, so Left and Right move
        // only between these two.
        CatchupGuideButton(
            catchupFocusRequester,
            settingsFocusRequester,
            onOpenActiveCatchup,
            onMoveDownOutOfAction,
            Modifier.width(132.dp).height(26.dp),
        )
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

/**
 * Header above the grid: the date label over the channel column and one clock label per visible
 * hour over the programme area, plus an optional current-time line.
 */
@Composable
private fun GuideTimelineScale(
    hourOffset: Int,
    showFavorites: Boolean,
) {
    val settings = LocalMacawSettingsController.current.settings
    val visibleHours = settings.epgTimelineWidth.visibleHours
    val showFavoriteButtons = settings.showFavoriteButtons && showFavorites
    val showReorderButtons = settings.showReorderButtons
    // Width of the channel column and the optional button columns, so the hour labels start
    // exactly where the programme cells start.
    val gridStart = guideGridStart(
        showFavoriteButtons,
        showReorderButtons,
    )
    // Timeline start: now snapped down to a half hour, plus the hour offset. Example: now 14:47
    // with offset 2 starts the window at 16:30.
    val timelineStartEpochSeconds = roundedGuideStart(System.currentTimeMillis()) / 1000L +
        hourOffset * 3600L
    val nowEpochSeconds = rememberGuideNowEpochSeconds()
    // Position of the current time within the visible hours, 0..1 when it is on screen.
    val currentTimeOffsetRatio = (nowEpochSeconds - timelineStartEpochSeconds).toFloat() /
        (visibleHours * 3600L)
    // The line is shown only when enabled and now lies inside the window. Example: a three-hour
    // window from 14:30 with now 15:15 gives 2700 / 10800 = 0.25.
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
            BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxHeight()) {
                // Ticks are rebuilt only when the start, the hour count or the available width
                // changes.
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
                // The line's start padding is the width times the ratio clamped to 0..1.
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

// Timeline scale drawn across the top of the guide: hour labels in a row, and,
// when enabled, a "now" marker with its clock label and pointer.
@Composable
private fun BoxWithConstraintsScope.TimelineScaleContent(
    showNowMarker: Boolean,
    nowFraction: Float,
    windowStart: Long,
    hours: Int,
    accentColor: Color,
    nowSeconds: Long
) {
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        val windowStartMs = windowStart * 1000L
        // One label per visible hour with equal weight, so with three hours each label takes a
        // third of the width.
        repeat(hours) { index ->
            MacawText(
                formatClockMillis(windowStartMs + index * 3_600_000L),
                Modifier.weight(1f),
                color = MacawMuted,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
        }
    }
    if (showNowMarker) {
        // The marker box is 48 dp wide. Example: width 600 dp and fraction 0.25 place its left
        // edge at 150 - 24 = 126 dp.
        val markerWidth = 48.dp
        // Centre the marker horizontally on the current time's position.
        val markerX = maxWidth * nowFraction - markerWidth / 2
        Column(
            Modifier.offset(x = markerX, y = 5.dp).width(markerWidth),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                Modifier.height(15.dp).fillMaxWidth()
                    .clip(RoundedCornerShape(5.dp)).background(accentColor),
                contentAlignment = Alignment.Center
            ) {
                MacawText(
                    formatClock(nowSeconds),
                    color = MacawInk,
                    fontSize = 8.sp,
                    fontWeight = FontWeight.Black
                )
            }
            MacawText("▼", color = accentColor, fontSize = 7.sp, lineHeight = 7.sp)
        }
    }
}

/**
 * Catch-up button: Down leaves through onMoveDown, Right goes to the settings button, and a click
 * opens the catch-up browser.
 */
@Composable
private fun CatchupGuideButton(
    requester: FocusRequester,
    rightRequester: FocusRequester,
    onClick: () -> Unit,
    onMoveDown: () -> Unit,
    modifier: Modifier = Modifier
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(7.dp)
    Row(
        modifier = modifier
            .clip(shape)
            .background(if (focused) MacawFocusSurface else MacawControlSurface)
            .border(2.dp, if (focused) MacawFocusRing else MacawBorder, shape)
            .focusRequester(requester)
            .onFocusChanged { focused = it.isFocused }
            .focusProperties { right = rightRequester }
            .onPreviewKeyEvent {
                if (it.type == KeyEventType.KeyDown && it.key == Key.DirectionDown) {
                    onMoveDown()
                    true
                } else {
                    false
                }
            }
            .clickable(onClick = onClick)
            .focusable()
            .padding(horizontal = 9.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(R.drawable.ic_catchup),
            contentDescription = "Catch-up replay",
            modifier = Modifier.size(18.dp),
            colorFilter = ColorFilter.tint(if (focused) MacawFocusContent else MacawAmber)
        )
        Spacer(Modifier.width(7.dp))
        MacawText("CATCH-UP", color = if (focused) MacawFocusContent else MacawPaper, fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
    }
}

// Focusable settings button of the live guide: left moves focus to leftRequester,
// right is blocked, down calls onMoveDown. Shows a localized label beside its icon.
@Composable
private fun LiveGuideSettingsButton(
    focusRequester: FocusRequester,
    leftRequester: FocusRequester,
    onClick: () -> Unit,
    onMoveDown: () -> Unit,
    modifier: Modifier = Modifier
) {
    var focused by remember { mutableStateOf(false) }
    val language = LocalMacawLanguage.current
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(7.dp))
            .background(if (focused) MacawFocusSurface else MacawControlSurface)
            .border(2.dp, if (focused) MacawFocusRing else MacawBorder, RoundedCornerShape(7.dp))
            .focusRequester(focusRequester)
            .focusProperties {
                left = leftRequester
                right = FocusRequester.Cancel
            }
            .onFocusChanged { focused = it.isFocused }
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) {
                    false
                } else if (event.key == Key.DirectionDown) {
                    onMoveDown()
                    true
                } else {
                    false
                }
            }
            .clickable(onClick = onClick)
            .focusable()
            .testTag("live_guide_settings_button"),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(id = R.drawable.ic_settings),
            contentDescription = translateMacawOwnedText("Live guide settings", language),
            modifier = Modifier.size(14.dp),
            colorFilter = ColorFilter.tint(if (focused) MacawFocusContent else MacawControlIcon)
        )
        Spacer(Modifier.width(7.dp))
        MacawText(
            text = translateMacawOwnedText("Live guide settings", language).uppercase(Locale.ROOT),
            color = if (focused) MacawFocusContent else MacawPaper,
            fontSize = 9.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 0.6.sp,
            maxLines = 1
        )
    }
}

/**
 * Draws the guide's channel rows for the visible hour window, each with its programme cells, and
 * lays the current-time line over them.
 */
@Composable
private fun LiveGuideRows(
    canFavorite: Boolean,
    channels: List<XtreamChannel>,
    programsByChannel: Map<Int, List<XtreamProgram>>,
    selectedChannelId: Int?,
    favoriteKeys: Set<String>,
    playingChannelId: Int?,
    listState: LazyListState,
    channelFocusRequesters: MutableMap<Int, FocusRequester>,
    favoriteFocusRequesters: MutableMap<Int, FocusRequester>,
    reorderFocusRequesters: MutableMap<Int, FocusRequester>,
    programFocusRequesters: MutableMap<GuideProgramKey, FocusRequester>,
    restoreFocus: Boolean,
    categoryFocusRequester: FocusRequester,
    hourOffset: Int,
    onExitGuide: () -> Unit,
    onMoveFocus: (GuideFocusTarget) -> Unit,
    onProgramFocused: (Int, GuideProgramKey) -> Unit,
    onFocusTarget: (GuideFocusTarget) -> Unit,
    onChannelFocused: (XtreamChannel) -> Unit,
    onChannelSelected: (XtreamChannel) -> Unit,
    onToggleFavorite: (XtreamChannel) -> Unit,
    onMoveChannelUp: (XtreamChannel) -> Unit,
    onMoveChannelDown: (XtreamChannel) -> Unit,
    onChannelLongPress: (XtreamChannel) -> Unit,
    onProgramSelected: (XtreamChannel, XtreamProgram, GuideProgramKey) -> Unit,
    onShiftTimeline: () -> Unit,
    epgLocked: Boolean,
    lockedPremiumFocusRequester: FocusRequester,
    reorderingChannelId: Int?,
    onMoveEpgWindow: (Int, GuideProgramKey) -> Unit,
) {
    // An empty category shows a message instead of the grid, and nothing else is composed.
    if (channels.isEmpty()) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            MacawText("No channels in this category", color = MacawMuted, fontSize = 16.sp)
        }
        return
    }
    val settings = LocalMacawSettingsController.current.settings
    val visibleHours = settings.epgTimelineWidth.visibleHours
    val windowSeconds = visibleHours * 3600L
    // Row height per row-size setting: 34, 40 or 48 dp.
    val rowHeight = when (settings.guideRowSize) {
        GuideRowSize.COMPACT -> 34.dp
        GuideRowSize.STANDARD -> 40.dp
        GuideRowSize.LARGE -> 48.dp
    }
    // The window starts at the current half hour plus hourOffset hours and spans visibleHours.
    // Example: guide start 14:30 with offset 1 and two hours covers 15:30 to 17:30.
    val guideStart = roundedGuideStart(System.currentTimeMillis()) / 1000L
    val windowStart = guideStart + hourOffset * 3600L
    val windowEnd = windowStart + windowSeconds
    val nowEpochSeconds = rememberGuideNowEpochSeconds()
    // Position of now within the window as a fraction; a value outside 0..1 means now is off
    // screen.
    val nowFraction = (nowEpochSeconds - windowStart).toFloat() / windowSeconds
    val showTimeLine = settings.currentTimeLineEnabled && 0f <= nowFraction && nowFraction <= 1f
    val timeAccent = guideTimeAccent(settings.theme)
    val showFavorites = settings.showFavoriteButtons && canFavorite
    val showReorderButtons = settings.showReorderButtons
    val gridStart = guideGridStart(showFavorites, showReorderButtons)
    val coroutineScope = rememberCoroutineScope()

    // Visible programs of a channel, paired with their position in that channel's list.
    fun indexedPrograms(channelId: Int): List<IndexedProgram> =
        visiblePrograms(programsByChannel[channelId] ?: emptyList())
            .mapIndexed { index, program -> IndexedProgram(index, program) }

    // Focus target for a row: the program in the visible window closest to the given time,
    // or the channel itself when nothing airs in the window.
    fun targetForRow(rowIndex: Int, focusEpochSeconds: Long): GuideFocusTarget {
        val channel = channels[rowIndex]
        val candidates = indexedPrograms(channel.id).filter { it.program.overlaps(windowStart, windowEnd) }
        if (candidates.isEmpty()) {
            return GuideFocusTarget.Channel(channel.id)
        }
        // Example: anchor 15:00 with programmes 13:00–14:45 (900 s away) and 15:30–16:00 (1800 s
        // away) picks the first; a programme containing the anchor has distance 0 and wins.
        val closest = candidates.minByOrNull { it.program.distanceFrom(focusEpochSeconds) }
            ?: return GuideFocusTarget.Channel(channel.id)
        return GuideFocusTarget.Program(GuideProgramKey(channel.id, closest.program.id))
    }

    BoundaryOnlyCategoryFocus {
        Box(modifier = Modifier.fillMaxSize()) {
            LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                // Rows are keyed by channel id, so a reordered channel keeps its row state as it
                // moves. Up from the first row stores the target as the return target and leaves
                // the grid through onExitGuide.
                itemsIndexed(channels, key = { _, channel -> channel.id }) { rowIndex, channel ->
                    LiveGuideChannelRow(
                        items = channels,
                        index = rowIndex,
                        channelFocusRequesters = channelFocusRequesters,
                        favoriteFocusRequesters = favoriteFocusRequesters,
                        reorderFocusRequesters = reorderFocusRequesters,
                        rowHeight = rowHeight,
                        programs = programsByChannel,
                        timelineStartSeconds = windowStart,
                        timelineEndSeconds = windowEnd,
                        guideAppearance = settings,
                        playingChannelId = playingChannelId,
                        reorderingChannelId = reorderingChannelId,
                        onChannelFocused = onChannelFocused,
                        onChannelClicked = onChannelSelected,
                        onMoveToCategory = { categoryFocusRequester.tryRequestFocus() },
                        showFavorites = showFavorites,
                        onMoveToTarget = onMoveFocus,
                        showReorder = showReorderButtons,
                        epgLocked = epgLocked,
                        lockedPremiumFocusRequester = lockedPremiumFocusRequester,
                        onMoveAboveFirstRow = { target ->
                            onFocusTarget(target)
                            onExitGuide()
                        },
                        listState = listState,
                        channels = channels,
                        programFocusRequesters = programFocusRequesters,
                        coroutineScope = coroutineScope,
                        favoriteChannelIds = favoriteKeys,
                        onFavoriteFocused = onChannelFocused,
                        onFavoriteClicked = onToggleFavorite,
                        onReorderFocused = onChannelFocused,
                        onReorderClicked = onChannelLongPress,
                        visibleWindowSeconds = windowSeconds,
                        nowEpochSeconds = nowEpochSeconds,
                        onProgramFocused = { focusedChannel, program, key ->
                            if (program != null) onProgramSelected(focusedChannel, program, key)
                        },
                        epgWindowOffset = hourOffset,
                        baseTimelineStartSeconds = guideStart,
                        onMoveEpgWindow = onMoveEpgWindow,
                        visibleHours = visibleHours,
                    )
                }
            }
            // The time line is offset by the grid start, so it lines up with the programme area
            // instead of the channel column.
            if (showTimeLine) {
                BoxWithConstraints(modifier = Modifier.fillMaxSize().padding(start = gridStart)) {
                    Box(
                        modifier = Modifier
                            .offset(x = maxWidth * nowFraction)
                            .width(2.dp)
                            .fillMaxHeight()
                            .background(timeAccent)
                    )
                }
            }
        }
    }
}

// Premium lock overlay drawn over the guide to the right of the channel column: the lock
// icon, the two captions and the activation button, highlighted while the overlay has focus.
@Composable
internal fun EpgPremiumOverlay(
    columnOffset: Dp,
    focusRequester: FocusRequester,
    onOpenSettings: () -> Unit
) {
    var activationFocused by remember { mutableStateOf(false) }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Width to the right of the channel column, never below 1 dp, so a column wider than the
        // box still yields a valid width.
        val remainingWidth = (maxWidth - columnOffset).coerceAtLeast(1.dp)
        Box(
            modifier = Modifier
                .offset(x = columnOffset, y = 0.dp)
                .width(remainingWidth)
                .fillMaxHeight()
                .background(MacawEpgSurface.copy(alpha = 0.97f))
                .focusRequester(focusRequester)
                .onFocusChanged { activationFocused = it.isFocused }
                .onPreviewKeyEvent { key ->
                    // Keeps focus from leaving the overlay upwards.
                    key.type == KeyEventType.KeyDown && key.key == Key.DirectionUp
                }
                .clickable(onClick = onOpenSettings)
                .testTag("epg_premium_lock"),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 28.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(R.drawable.ic_category_lock),
                    contentDescription = null,
                    modifier = Modifier.size(34.dp),
                    colorFilter = ColorFilter.tint(MacawAmber)
                )
                Spacer(Modifier.height(10.dp))
                MacawText(
                    text = "LIVE GUIDE IS A PREMIUM FEATURE",
                    color = MacawPaper,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(7.dp))
                MacawText(
                    text = "Upgrade Macaw Premium to see what's on now and next.",
                    color = MacawMuted,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(16.dp))
                MacawText(
                    text = "ACTIVATE PREMIUM",
                    modifier = Modifier
                        .clip(RoundedCornerShape(7.dp))
                        .background(if (activationFocused) MacawFocusSurface else MacawAmber)
                        .border(
                            width = 2.dp,
                            color = if (activationFocused) MacawFocusRing else Color.Transparent,
                            shape = RoundedCornerShape(7.dp)
                        )
                        .padding(horizontal = 20.dp, vertical = 10.dp),
                    color = if (activationFocused) MacawFocusContent else MacawInk,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Black
                )
            }
        }
    }
}

/**
 * Channel cell at the left of each guide row, showing number, logo, name and a playing or moving
 * marker.
 */
@Composable
internal fun GuideChannelCell(
    channel: XtreamChannel,
    showLogos: Boolean,
    showChannelNumbers: Boolean,
    isPlaying: Boolean,
    isReorderActive: Boolean,
    onFocus: () -> Unit,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var isFocused by remember { mutableStateOf(false) }
    val guideRowSize = LocalMacawSettingsController.current.settings.guideRowSize
    // Name size and logo size follow the row-size setting, so larger rows get larger text and
    // logos.
    val channelNameSize = when (guideRowSize) {
        GuideRowSize.COMPACT -> 11.sp
        GuideRowSize.STANDARD -> 12.sp
        GuideRowSize.LARGE -> 14.sp
    }
    val logoSize = when (guideRowSize) {
        GuideRowSize.COMPACT -> 23.dp
        GuideRowSize.STANDARD -> 26.dp
        GuideRowSize.LARGE -> 31.dp
    }
    // Tracks focus locally and notifies the caller whenever the cell gains focus.
    val handleFocusChange = remember(onFocus) {
        { state: FocusState ->
            isFocused = state.isFocused
            if (state.isFocused) {
                onFocus()
            }
        }
    }
    // 218 dp matches the base width in guideGridStart, so programme cells begin right after this
    // cell. Reorder activity colours the cell like focus, and the ring also marks the playing
    // channel.
    val rowModifier = modifier
        .width(218.dp)
        .fillMaxHeight()
        .onFocusChanged(handleFocusChange)
        .testTag("guide_channel_${channel.id}")
        .clip(RoundedCornerShape(6.dp))
        .clickable(onClick = onOpen)
        .background(if (isFocused || isReorderActive) MacawFocusSurface else MacawSurfaceElevated)
        .border(
            width = 2.dp,
            color = if (isFocused || isReorderActive || isPlaying) MacawFocusRing else Color.Transparent,
            shape = RoundedCornerShape(6.dp),
        )
        .padding(horizontal = 9.dp)
    Row(
        modifier = rowModifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val nameColor = if (isFocused || isReorderActive) MacawFocusContent else MacawPaper
        // Numbers are optional; a channel without a number shows empty text in the 27 dp slot,
        // keeping names aligned.
        if (showChannelNumbers) {
            MacawText(
                text = channel.number?.toString().orEmpty(),
                modifier = Modifier.width(27.dp),
                color = if (isFocused || isReorderActive) MacawFocusContent else MacawMuted,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
        // The logo and its spacer are drawn only when the setting is on.
        if (showLogos) {
            ChannelLogo(
                channel,
                isFocused || isReorderActive,
                logoSize,
            )
            Spacer(Modifier.width(7.dp))
        }
        MacawMarqueeText(
            text = channel.name,
            marquee = isFocused,
            modifier = Modifier.weight(1f),
            color = nameColor,
            fontSize = channelNameSize,
            fontWeight = FontWeight.Bold,
        )
        // The move badge replaces the playing marker while reordering; the playing channel shows
        // its marker only otherwise.
        if (isReorderActive) {
            MacawText(
                "↕ MOVE",
                Modifier.testTag("channel_reorder_active_${channel.id}"),
                MacawInk,
                8.sp,
                fontWeight = FontWeight.Black,
            )
        } else if (isPlaying) {
            MacawText(
                "▶",
                color = if (isFocused) MacawFocusSurfaceContent else MacawAmber,
                fontSize = 15.sp,
                fontWeight = FontWeight.Black,
            )
        }
    }
}

// Draws a channel's logo inside a rounded box, or a "TV" label when no logo is available.
@Composable
fun ChannelLogo(
    channel: XtreamChannel,
    selected: Boolean,
    size: Dp = 26.dp
) {
    val logoUrl = channel.logoUrl
    // Starts from the cached bitmap and only loads when nothing is cached yet.
    val bitmap by produceState<Bitmap?>(initialValue = ChannelLogoLoader.cached(logoUrl), logoUrl) {
        value = ChannelLogoLoader.cached(logoUrl)
        if (value == null) {
            value = ChannelLogoLoader.load(logoUrl)
        }
    }
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(4.dp))
            .background(if (selected) Color.White.copy(alpha = 0.9f) else MacawPanelStrong),
        contentAlignment = Alignment.Center
    ) {
        // Until a bitmap arrives, or when none can be loaded, the box shows a TV label instead.
        if (bitmap != null) {
            Image(
                bitmap = bitmap!!.asImageBitmap(),
                contentDescription = "${channel.name} logo",
                modifier = Modifier.fillMaxSize().padding(1.dp),
                contentScale = ContentScale.Fit
            )
        } else {
            MacawText(
                text = "TV",
                color = if (selected) MacawInk else MacawMuted,
                fontSize = 7.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

// Favorite-star toggle button of the live guide:
// it tracks its focus, handles directional keys and draws the star.
@Composable
fun GuideFavoriteButton(
    isFavorite: Boolean,
    requester: FocusRequester,
    onFocus: () -> Unit,
    onClick: () -> Unit,
    onMoveLeft: () -> Unit,
    onMoveRight: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    blockRepeatedUp: Boolean,
    modifier: Modifier = Modifier,
) {
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .width(29.dp)
            .fillMaxHeight()
            .focusRequester(requester)
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // All four directions are consumed and handed to callbacks, and focusProperties
                // cancels Left and Right, so focus leaves this button only where the row's
                // callbacks send it.
                when (event.key) {
                    Key.DirectionLeft -> onMoveLeft()
                    Key.DirectionRight -> onMoveRight()
                    Key.DirectionUp -> {
                        // A held Up key repeats with repeatCount above 0; with blockRepeatedUp set
                        // only the first press moves, though every Up is consumed.
                        if (!blockRepeatedUp || event.nativeKeyEvent.repeatCount <= 0) {
                            onMoveUp()
                        }
                    }
                    Key.DirectionDown -> onMoveDown()
                    else -> return@onPreviewKeyEvent false
                }
                true
            }
            .focusProperties { left = FocusRequester.Cancel; right = FocusRequester.Cancel }
            .onFocusChanged { state ->
                focused = state.isFocused
                if (state.isFocused) onFocus()
            }
            .clip(RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .background(if (focused) MacawAmber else MacawPanelStrong)
            .border(2.dp, if (focused) MacawAmber else if (isFavorite) MacawAccentGold else Color.Transparent, RoundedCornerShape(6.dp)),
        contentAlignment = Alignment.Center,
    ) {
        MacawText(
            text = if (isFavorite) "★" else "☆",
            color = if (focused) MacawFocusContent else if (isFavorite) MacawAccentGold else MacawMuted,
            fontSize = 15.sp,
            fontWeight = FontWeight.Black,
        )
    }
}

// Narrow focusable button used for reordering: it reports focus, turns directional
// key presses into move callbacks and highlights itself when selected or focused.
@Composable
internal fun GuideReorderButton(
    moving: Boolean,
    focusRequester: FocusRequester,
    onFocused: () -> Unit,
    onClick: () -> Unit,
    onLeft: () -> Unit,
    onRight: () -> Unit,
    onUp: () -> Unit,
    onDown: () -> Unit,
    consumeInitialUpRepeat: Boolean,
    modifier: Modifier = Modifier,
) {
    // Local focus state lets the button highlight while focused even when not moving.
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .width(29.dp)
            .fillMaxHeight()
            .focusRequester(focusRequester)
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (event.key) {
                    Key.DirectionLeft -> { onLeft(); true }
                    Key.DirectionRight -> { onRight(); true }
                    Key.DirectionUp -> {
                        // Example: holding Up sends repeatCount 0, 1, 2 and so on; with
                        // consumeInitialUpRepeat set only the first event moves, yet every Up
                        // event is consumed.
                        if (!consumeInitialUpRepeat || event.nativeKeyEvent.repeatCount <= 0) onUp()
                        true
                    }
                    Key.DirectionDown -> { onDown(); true }
                    else -> false
                }
            }
            .focusProperties {
                left = FocusRequester.Cancel
                right = FocusRequester.Cancel
            }
            .onFocusChanged { state ->
                focused = state.isFocused
                if (state.isFocused) onFocused()
            }
            .clip(RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .background(
                when {
                    // Moving and focused share one look, so the two states cannot be told apart
                    // visually.
                    moving -> MacawAmber
                    focused -> MacawAmber
                    else -> MacawPanelStrong
                },
            )
            .border(
                width = 2.dp,
                color = when {
                    moving || focused -> MacawAmber
                    else -> Color.Transparent
                },
                shape = RoundedCornerShape(6.dp),
            ),
        contentAlignment = Alignment.Center,
    ) {
        MacawText(
            text = "↕",
            color = when {
                moving -> MacawInk
                focused -> MacawInk
                else -> MacawMuted
            },
            fontSize = 16.sp,
            fontWeight = FontWeight.Black,
        )
    }
}

/**
 * One programme in a guide row: title and times, with colours from the colourful or striped
 * scheme.
 */
@Composable
internal fun ProgramCell(
    program: XtreamProgram,
    alternate: Boolean,
    onClick: () -> Unit,
    focusRequester: FocusRequester,
    onMoveLeft: () -> Unit,
    onMoveRight: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    blockRepeatedUp: Boolean,
    modifier: Modifier = Modifier,
) {
    var focused by remember { mutableStateOf(false) }
    val settings = LocalMacawSettingsController.current.settings
    // Colourful mode picks the channel's palette colour and takes priority over the alternate
    // striping.
    val baseBackground = when {
        settings.colorfulEpgEnabled -> colorfulEpgSurface(program.channelId, settings.theme)
        alternate -> MacawEpgSurfaceAlternate
        else -> MacawEpgSurface
    }
    val colorfulEpg = settings.colorfulEpgEnabled
    val programTitleSize = when (settings.guideRowSize) {
        GuideRowSize.COMPACT -> 10.sp
        GuideRowSize.STANDARD -> 11.sp
        GuideRowSize.LARGE -> 13.sp
    }
    val programTimeSize = when (settings.guideRowSize) {
        GuideRowSize.COMPACT -> 8.sp
        GuideRowSize.STANDARD -> 9.sp
        GuideRowSize.LARGE -> 10.sp
    }
    // White titles in colourful mode stand on the palette backgrounds; themed text colours are
    // used otherwise.
    val titleColor = if (colorfulEpg) Color.White else MacawEpgText
    val timeColor = when {
        focused -> MacawAmber
        colorfulEpg -> Color.White.copy(alpha = 0.78f)
        else -> MacawEpgTextSecondary
    }
    // Consumes D-pad key-downs; held Up repeats are skipped when blockRepeatedUp is set.
    val handle: (androidx.compose.ui.input.key.KeyEvent) -> Boolean = remember(onMoveLeft, onMoveRight, blockRepeatedUp, onMoveUp, onMoveDown) {
        { keyEvent ->
            if (keyEvent.type != KeyEventType.KeyDown) {
                false
            } else {
                when (keyEvent.key) {
                    Key.DirectionLeft -> {
                        onMoveLeft()
                        true
                    }
                    Key.DirectionRight -> {
                        onMoveRight()
                        true
                    }
                    Key.DirectionUp -> {
                        if (!blockRepeatedUp || keyEvent.nativeKeyEvent.repeatCount <= 0) onMoveUp()
                        true
                    }
                    Key.DirectionDown -> {
                        onMoveDown()
                        true
                    }
                    else -> false
                }
            }
        }
    }

    // Gaining focus calls onClick, so moving onto a programme selects it and shows its details,
    // the same as pressing it. The border is 2 dp when focused or in plain mode and 1 dp for
    // unfocused colourful cells.
    Box(
        modifier = modifier
            .fillMaxHeight()
            .focusRequester(focusRequester)
            .onPreviewKeyEvent(handle)
            .onFocusChanged(onFocusChanged = { state ->
                focused = state.isFocused || state.hasFocus
                if (focused) onClick()
            })
            .testTag("epg_program_${program.channelId}_${program.id}")
            .clip(RoundedCornerShape(5.dp))
            .clickable(onClick = onClick)
            .background(baseBackground)
            .border(
                width = if (focused || !colorfulEpg) 2.dp else 1.dp,
                color = if (focused) {
                    MacawAmber
                } else if (colorfulEpg && settings.theme == MacawThemeChoice.LIGHT) {
                    COLORFUL_EPG_LIGHT_BORDER
                } else if (colorfulEpg) {
                    COLORFUL_EPG_DARK_BORDER
                } else {
                    Color.Transparent
                },
                shape = RoundedCornerShape(5.dp),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 9.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            MacawText(
                text = program.title,
                color = titleColor,
                fontSize = programTitleSize,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(modifier = Modifier.height(1.dp))
            MacawText(
                text = "${formatClock(program.startEpochSeconds)} – ${formatClock(program.endEpochSeconds)}",
                color = timeColor,
                fontSize = programTimeSize,
                maxLines = 1,
            )
        }
    }
}

/**
 * Returns the current epoch second and updates it at each new minute, so callers recompose about
 * once a minute.
 */
@Composable
private fun rememberGuideNowEpochSeconds(): Long {
    // Starts at the current second when first composed.
    val nowSec = remember { androidx.compose.runtime.mutableStateOf(System.currentTimeMillis() / 1_000L) }
    LaunchedEffect(Unit) {
        while (true) {
            // Waits until the next whole minute. Example: 50.3 s into a minute gives 60000 - 50300
            // = 9700 ms. With less than a second left the wait is raised to 1 s, so that update
            // lands just after the minute has started.
            val msUntilMinute = 60_000L - (System.currentTimeMillis() % 60_000L)
            delay(msUntilMinute.coerceAtLeast(1_000L))
            nowSec.value = System.currentTimeMillis() / 1_000L
        }
    }
    // Reading the state here subscribes the caller to the minute updates.
    return nowSec.value
}

@Composable
private fun guideTimeAccent(theme: MacawThemeChoice): Color {

    // Both themes use the same amber accent; the when has a branch for each theme.
    return when (theme) {
        MacawThemeChoice.CLASSIC -> MacawAmber
        MacawThemeChoice.LIGHT -> MacawAmber
    }
}

private fun colorfulEpgSurface(channelId: Int, theme: MacawThemeChoice): Color {
    val palette = when (theme) {
        MacawThemeChoice.CLASSIC -> COLORFUL_EPG_DARK
        MacawThemeChoice.LIGHT -> COLORFUL_EPG_LIGHT
    }
    // floorMod keeps the index in 0..7 even for negative ids: channel 10 gives 2, channel -1 gives
    // 7.
    return palette[Math.floorMod(channelId, palette.size)]
}

/**
 * Placeholder cell for a row that has no programme data.
 */
@Composable
internal fun EmptyProgramCell(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxHeight()
            .clip(RoundedCornerShape(7.dp))
            .background(MacawEpgSurfaceAlternate)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        MacawText(
            "No program information",
            color = MacawEpgTextSecondary,
            fontSize = 11.sp
        )
    }
}

/**
 * Fullscreen state readers and writers for callers outside composition; each forwards to value.
 */
fun readFullscreenFlag(state: MutableState<Boolean>): Boolean = state.value

fun writeFullscreenFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

fun readFullscreenIndex(state: MutableState<Int>): Int = state.value

fun writeFullscreenIndex(
    state: MutableState<Int>,
    value: Int,
) {
    state.value = value
}

private fun readFullscreenTitle(state: MutableState<String>): String = state.value

fun fullscreenPlayerEffect(
    player: ExoPlayer,
    videoError: MutableState<String?>,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // Registers a FullscreenPlayerListener built around the error state and removes it when the
    // effect is disposed, so the listener lives only as long as the composition that added it.
    val listener = FullscreenPlayerListener(videoError)
    player.addListener(listener)
    return scope.onDispose {
        player.removeListener(listener)
    }
}

/**
 * Shows up to two programmes that follow the current one, or a message when none do.
 */
@Composable
private fun FullscreenUpcomingPrograms(
    schedule: List<XtreamProgram>,
    currentProgram: XtreamProgram?,
    modifier: Modifier = Modifier,
) {
    // now is read on every composition and is a key of the remember below, so the list is
    // recomputed whenever the second has changed between compositions.
    val now = System.currentTimeMillis() / 1000L
    val upcoming =
        remember(
            schedule,
            currentProgram?.id,
            now,
        ) {
            // Programs starting after the current one ends that have not finished yet.
            val currentEndSeconds =
                currentProgram
                    ?.endEpochSeconds
                    ?: now
            schedule
                .asSequence()
                .filter {
                    // Example: the current programme ends 16:00 and now is 15:20: a programme
                    // 16:00–16:30 qualifies, one 15:00–16:00 does not. After sorting by start the
                    // first two qualifying programmes are kept.
                    it.startEpochSeconds >= currentEndSeconds &&
                        it.endEpochSeconds > now
                }.sortedBy { it.startEpochSeconds }
                .take(2)
                .toList()
        }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        MacawText(
            text = "UP NEXT",
            color = MacawAmber,
            fontSize = 8.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 1.sp,
        )
        if (upcoming.isEmpty()) {
            MacawText(
                text = "No upcoming guide information",
                color = MacawVideoOverlayTextSecondary,
                fontSize = 10.sp,
            )
        } else {
            upcoming.forEachIndexed { index, program ->
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .testTag("fullscreen_upcoming_program_$index"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    MacawText(
                        text = program.title,
                        modifier = Modifier.weight(1f),
                        color = MacawVideoOverlayText,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.width(8.dp))
                    MacawText(
                        text = formatClock(program.startEpochSeconds),
                        color = MacawVideoOverlayTextSecondary,
                        fontSize = 9.sp,
                    )
                }
            }
        }
    }
}

/**
 * Pill hint telling that Right opens the channel EPG in fullscreen.
 */
@Composable
private fun FullscreenEpgHint(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(MacawVideoOverlaySurfaceAlternate)
            .border(1.dp, MacawVideoOverlayBorder, RoundedCornerShape(50))
            .padding(horizontal = 13.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(R.drawable.ic_tip_right),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            colorFilter = ColorFilter.tint(MacawAmber)
        )
        Spacer(Modifier.width(8.dp))
        MacawText(
            text = "Press Right for Channel EPG",
            color = MacawVideoOverlayText,
            fontSize = 9.sp,
            letterSpacing = 0.4.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
private fun FullscreenAdjacentChannel(isPrevious: Boolean, channel: XtreamChannel) {
    // Label and test tag follow the direction; previous uses the channel-up icon and next the
    // channel-down icon, matching Up and Down in fullscreen.
    val label = if (isPrevious) "PREVIOUS CHANNEL" else "NEXT CHANNEL"
    val tagLabel = if (isPrevious) "previous" else "next"
    Row(
        modifier = Modifier.testTag("fullscreen_adjacent_$tagLabel"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(if (isPrevious) R.drawable.ic_channel_up else R.drawable.ic_channel_down),
            contentDescription = label,
            modifier = Modifier
                .size(18.dp)
                .testTag("fullscreen_adjacent_icon_${if (isPrevious) "previous" else "next"}"),
            colorFilter = ColorFilter.tint(MacawAmber)
        )
        Spacer(Modifier.width(7.dp))
        ChannelLogo(channel, false, 32.dp)
        Spacer(Modifier.width(9.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            MacawText(
                text = label,
                color = MacawAmber,
                fontSize = 8.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 1.sp
            )
            MacawText(
                text = channel.name,
                color = MacawVideoOverlayText,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

// Fullscreen channel EPG panel: a channel header and a program list that moves focus to the pending program.
@Composable
private fun FullscreenChannelEpgPanel(
    channel: XtreamChannel,
    programs: List<XtreamProgram>,
    modifier: Modifier = Modifier,
) {
    val nowEpoch = System.currentTimeMillis() / 1000L
    // Programmes are sorted by start time once per channel and list.
    val sortedPrograms = remember(channel.id, programs) {
        programs.sortedBy { it.startEpochSeconds }
    }
    val listState = rememberLazyListState()
    // One requester per list position, rebuilt when the programme ids change.
    val itemFocusRequesters = remember(channel.id, sortedPrograms.map { it.id }) {
        sortedPrograms.indices.associateWith { FocusRequester() }
    }
    // Requester of the placeholder shown when the channel has no programmes.
    val fallbackRequester = remember(channel.id) { FocusRequester() }
    val scope = rememberCoroutineScope()
    // Program index that should receive focus; starts at the program airing now.
    var currentProgramIndex by remember(channel.id, sortedPrograms.map { it.id }) {
        // The starting index is the programme airing now, or 0 when none airs.
        mutableStateOf(
            sortedPrograms.indexOfFirst { it.startEpochSeconds <= nowEpoch && it.endEpochSeconds > nowEpoch }
                .takeIf { it >= 0 } ?: 0,
        )
    }

    // Runs when the focused index or the list changes: it reveals the row and retries focus for up
    // to eight frames.
    LaunchedEffect(currentProgramIndex, sortedPrograms) {
        // An empty list sends focus to the placeholder instead.
        if (sortedPrograms.isEmpty()) {
            repeat(FOCUS_REQUEST_RETRIES) {
                withFrameNanos {}
                if (fallbackRequester.tryRequestFocus()) return@LaunchedEffect
            }
            return@LaunchedEffect
        }
        // The index is clamped in case the list shrank since it was set.
        val safeIndex = currentProgramIndex.coerceIn(sortedPrograms.indices)
        listState.revealForFocus(safeIndex)
        repeat(FOCUS_REQUEST_RETRIES) {
            withFrameNanos {}
            if (itemFocusRequesters[safeIndex]?.tryRequestFocus() == true) return@LaunchedEffect
        }
    }

    Column(
        modifier = modifier
            .background(MacawVideoOverlaySurface)
            .border(1.dp, MacawVideoOverlayBorder)
            .padding(horizontal = 22.dp, vertical = 20.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ChannelLogo(channel, false, 42.dp)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                MacawText("CHANNEL EPG", color = MacawAmber, fontSize = 10.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
                MacawText(
                    text = channel.name,
                    color = MacawVideoOverlayText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Black,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        MacawText(
            "UP / DOWN TO BROWSE  \u2022  BACK TO CLOSE",
            color = MacawVideoOverlayTextSecondary,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(16.dp))
        if (sortedPrograms.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(fallbackRequester)
                    .focusable()
                    .padding(vertical = 20.dp),
            ) {
                MacawText("No program information", color = MacawVideoOverlayTextSecondary, fontSize = 12.sp)
            }
        } else {
            LazyColumn(
                state = listState,
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier
                    .weight(1f)
                    .testTag(FullscreenEpgCalendarTag),
            ) {
                itemsIndexed(sortedPrograms, key = { _, program -> program.id }) { index, program ->
                    val isCurrent = program.startEpochSeconds <= nowEpoch && program.endEpochSeconds > nowEpoch
                    val isUp = index == 0
                    val isDown = index == sortedPrograms.lastIndex
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .then(
                                if (index == currentProgramIndex) {
                                    // Only the row at currentProgramIndex carries its requester,
                                    // and it is the one the effect focuses.
                                    itemFocusRequesters[index]?.let { Modifier.focusRequester(it) } ?: Modifier
                                } else {
                                    Modifier
                                },
                            )
                            .onFocusChanged {
                                // Focus arriving by other means updates the index as well.
                                if (it.isFocused) currentProgramIndex = index
                            }
                            .focusable()
                            .onKeyEvent { event ->
                                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                                when (event.key) {
                                    // Up moves to the previous row by changing the index, which
                                    // restarts the focus effect; on the first row the key is not
                                    // consumed.
                                    Key.DirectionUp -> if (!isUp) {
                                        currentProgramIndex = index - 1
                                        scope.launch { listState.revealForFocus(index - 1) }
                                        true
                                    } else {
                                        false
                                    }
                                    Key.DirectionDown -> if (!isDown) {
                                        currentProgramIndex = index + 1
                                        scope.launch { listState.revealForFocus(index + 1) }
                                        true
                                    } else {
                                        false
                                    }
                                    // OK and Enter are consumed so they have no effect inside the
                                    // panel.
                                    Key.Enter, Key.DirectionCenter -> true
                                    else -> false
                                }
                            }
                            .clip(RoundedCornerShape(6.dp))
                            .background(if (isCurrent) MacawAmber.copy(alpha = 0.10f) else MacawVideoOverlaySurfaceAlternate)
                            .border(1.dp, if (isCurrent) MacawAmber.copy(alpha = 0.35f) else MacawVideoOverlayBorder, RoundedCornerShape(6.dp))
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            MacawText(program.title, color = MacawVideoOverlayText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            MacawText("${formatClock(program.startEpochSeconds)} - ${formatClock(program.endEpochSeconds)}", color = MacawVideoOverlayTextSecondary, fontSize = 10.sp)
                            if (isCurrent) MacawText("NOW PLAYING", color = MacawAmber, fontSize = 8.sp, fontWeight = FontWeight.Black, letterSpacing = 0.5.sp)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Test tag of the fullscreen EPG list.
 */
private const val FullscreenEpgCalendarTag = "fullscreen_epg_calendar"

// Fullscreen EPG calendar row. It draws a program's start and end times,
// title and description, and handles focus and up/down keys.
@Composable
internal fun FullscreenEpgCalendarRow(
    program: XtreamProgram,
    isPlaying: Boolean,
    requester: FocusRequester,
    onFocus: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit
) {
    // Focus state is remembered per programme id, so a row reused for another programme starts
    // unfocused.
    val focusedState = remember(program.id) { mutableStateOf(false) }
    val handleFocusChanged = remember(focusedState, onFocus) {
        { focus: FocusState ->
            focusedState.value = focus.isFocused
            if (focus.isFocused) onFocus()
            Unit
        }
    }
    // Up and Down key-downs are consumed and passed to the callbacks; every other event passes on.
    val handleKeys = remember(onMoveUp, onMoveDown) {
        { event: androidx.compose.ui.input.key.KeyEvent ->
            if (event.type == KeyEventType.KeyDown) {
                when (event.key) {
                    Key.DirectionUp -> {
                        onMoveUp()
                        true
                    }
                    Key.DirectionDown -> {
                        onMoveDown()
                        true
                    }
                    else -> false
                }
            } else {
                false
            }
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(requester)
            .onFocusChanged(handleFocusChanged)
            .onPreviewKeyEvent(handleKeys)
            .focusable()
            .testTag("fullscreen_epg_program_${program.id}")
            .clip(RoundedCornerShape(9.dp))
            .background(if (isPlaying) MacawVideoOverlaySurfaceAlternate else MacawVideoOverlaySurface)
            .border(2.dp, if (focusedState.value) MacawAmber else Color.Transparent, RoundedCornerShape(9.dp))
            .animateContentSize()
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.Top
    ) {
        Column(modifier = Modifier.width(82.dp)) {
            MacawText(
                text = formatClock(program.startEpochSeconds),
                color = MacawVideoOverlayText,
                fontSize = 11.sp,
                fontWeight = FontWeight.Black
            )
            MacawText(
                text = formatClock(program.endEpochSeconds),
                color = MacawVideoOverlayTextSecondary,
                fontSize = 9.sp
            )
        }
        Column(modifier = Modifier.weight(1f)) {
            MacawText(
                text = program.title,
                color = MacawVideoOverlayText,
                fontSize = 12.sp,
                fontWeight = FontWeight.Black,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            if (program.description.isNotBlank()) {
                Spacer(Modifier.height(3.dp))
                // A focused row shows the whole description.
                MacawText(
                    text = program.description,
                    modifier = Modifier.testTag("fullscreen_epg_description_${program.id}"),
                    color = MacawVideoOverlayTextSecondary,
                    fontSize = 9.sp,
                    overflow = if (focusedState.value) TextOverflow.Clip else TextOverflow.Ellipsis,
                    maxLines = if (focusedState.value) Int.MAX_VALUE else 2
                )
            }
            if (isPlaying) {
                Spacer(Modifier.height(4.dp))
                MacawText(text = "NOW PLAYING", color = MacawAmber, fontSize = 8.sp, fontWeight = FontWeight.Black)
            }
        }
    }
}

// Hosts the ExoPlayer video; controls and focus are only enabled when showControls is set.
@Composable
internal fun PlayerSurface(player: ExoPlayer, showControls: Boolean) {
    // The factory runs once per view; update re-applies the player and control flags on each
    // recomposition; onRelease detaches the player so the shared ExoPlayer is no longer bound to a
    // discarded view.
    AndroidView(
        factory = { context ->
            PlayerView(context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                )
                // Fit keeps the whole frame visible inside the box.
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
                // The last frame is not kept when the player resets, and the shutter behind the
                // video is black.
                setKeepContentOnPlayerReset(false)
                setShutterBackgroundColor(android.graphics.Color.BLACK)
                useController = showControls
                // The view is focusable only with controls, so without them D-pad keys stay with
                // the Compose hierarchy.
                isFocusable = showControls
                isFocusableInTouchMode = showControls
                if (!showControls) hideController()
                this.player = player
                keepScreenOn = true
            }
        },
        modifier = Modifier.fillMaxSize(),
        update = { view ->
            view.player = player
            view.useController = showControls
            view.isFocusable = showControls
            view.isFocusableInTouchMode = showControls
            if (!showControls) view.hideController()
        },
        onRelease = { view -> view.player = null },
    )
}

// Black overlay showing a loading label, or the error message with a retry button.
@Composable
private fun PlayerStatus(active: Boolean, message: String?, onRetry: () -> Unit) {
    // Nothing is drawn while neither buffering nor an error is present.
    if (!active && message == null) return
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        // An error outranks buffering: with a message the overlay shows it and a RETRY button.
        if (message == null) {
            MacawText("LOADING…", color = MacawAmber, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
        } else {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                MacawText(message, color = MacawError, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(10.dp))
                GuideButton("RETRY", onRetry)
            }
        }
    }
}

/**
 * Pill button used in dialogs, settings and the player status; selected draws it like focus.
 */
@Composable
private fun GuideButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false
) {
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .clip(RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .background(if (focused || selected) MacawAmber else MacawPanelStrong)
            .border(2.dp, if (focused || selected) MacawAmber else Color.Transparent, RoundedCornerShape(50))
            .padding(horizontal = 18.dp, vertical = 10.dp)
    ) {
        MacawText(
            text = label,
            color = if (focused || selected) MacawFocusContent else MacawPaper,
            fontSize = 10.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 1.sp
        )
    }
}

/**
 * Brand mark and wordmark at the left of the top bar.
 */
@Composable
private fun CompactBrand() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Image(
            painter = painterResource(R.drawable.macaw_mark),
            contentDescription = "Macaw logo",
            contentScale = ContentScale.Fit,
            modifier = Modifier.size(40.dp)
        )
        Spacer(modifier = Modifier.width(11.dp))
        MacawText("MACAW", color = MacawPaper, fontSize = 18.sp, fontWeight = FontWeight.Black, letterSpacing = 2.5.sp)
    }
}

private fun visiblePrograms(programs: List<XtreamProgram>): List<XtreamProgram> {
    val now = System.currentTimeMillis() / 1000
    // Programmes that have not ended; when all have ended the full list comes back, so a row still
    // has something to show.
    return programs
        .filter { it.endEpochSeconds > now }
        .ifEmpty { programs }
}

// Drops unprotected channels until no more than 240 remain.
private fun trimEpgMemory(programs: MutableMap<Int, List<XtreamProgram>>, protectedIds: Set<Int>) {
    if (programs.size <= EPG_MEMORY_CHANNEL_LIMIT) return
    // The keys are copied first so entries can be removed while iterating, and removal follows the
    // order in which the map yields its keys. Example: 250 entries with the 24 page channels
    // protected lose the first 10 unprotected channels.
    val iterator = programs.keys.toList().iterator()
    while (iterator.hasNext() && programs.size > EPG_MEMORY_CHANNEL_LIMIT) {
        val id = iterator.next()
        if (id !in protectedIds) {
            programs.remove(id)
        }
    }
}

fun currentProgram(programs: List<XtreamProgram>): XtreamProgram? {
    val now = System.currentTimeMillis() / 1000
    // Fallbacks in order: the programme airing now, the first that has not ended, the first in the
    // list; null only for an empty list. End times are exclusive, so a programme ending exactly
    // now is not current.
    return programs.firstOrNull { it.startEpochSeconds <= now && now < it.endEpochSeconds }
        ?: programs.firstOrNull { it.endEpochSeconds > now }
        ?: programs.firstOrNull()
}

/**
 * Twelve-hour clock in the device locale, such as 3:05 PM; a new formatter is created on each
 * call.
 */
fun formatClock(epochSeconds: Long): String =
    SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(epochSeconds * 1000))

/**
 * Weekday, month name and day of month in the device locale.
 */
fun formatEpgDay(epochSeconds: Long): String =
    SimpleDateFormat("EEEE, MMMM d", Locale.getDefault()).format(Date(epochSeconds * 1000))

/**
 * Millisecond variant of formatClock.
 */
private fun formatClockMillis(epochMillis: Long): String =
    SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(epochMillis))

/**
 * Short weekday, month, day and clock time for the current moment.
 */
private fun currentDateLabel(): String =
    SimpleDateFormat("EEE, MMM d • h:mm a", Locale.getDefault()).format(Date())

/**
 * Snaps epoch milliseconds down to a multiple of 30 minutes since the epoch. Example: 14:47:20
 * becomes 14:30:00, and an exact 14:30 stays unchanged.
 */
private fun roundedGuideStart(value: Long): Long = value - (value % TimeUnit.MINUTES.toMillis(30))

/**
 * Half-open overlap: the window end and the programme end are exclusive. Example: window
 * 14:30–17:30 and programme 17:30–18:00 do not overlap. A window whose end is not after its start
 * overlaps nothing.
 */
fun XtreamProgram.overlaps(start: Long, end: Long): Boolean =
    end > start && endEpochSeconds > start && startEpochSeconds < end

/**
 * Halfway point, with a reversed programme treated as zero length. Example: 1000 to 4600 gives
 * 2800.
 */
fun XtreamProgram.midpointEpochSeconds(): Long =
    startEpochSeconds + ((endEpochSeconds - startEpochSeconds).coerceAtLeast(0) / 2)

/**
 * Zero inside the programme, otherwise the gap to its nearer edge. Example: for a programme
 * 100–200, time 50 gives 50, time 200 gives 0 because the end branch subtracts the end itself, and
 * time 260 gives 60.
 */
private fun XtreamProgram.distanceFrom(epochSeconds: Long): Long = when {
    epochSeconds < startEpochSeconds -> startEpochSeconds - epochSeconds
    epochSeconds >= endEpochSeconds -> epochSeconds - endEpochSeconds
    else -> 0L
}

/**
 * Whole hours from the base start to the programme start, never negative. Example: base 14:30 and
 * start 16:45 give 8100 / 3600 = 2; a start before the base gives 0.
 */
fun hourOffsetFor(program: XtreamProgram, baseTimelineStartSeconds: Long): Int =
    ((program.startEpochSeconds - baseTimelineStartSeconds) / 3600).toInt().coerceAtLeast(0)

/**
 * Duration in whole minutes, at least 1: 90 seconds gives 1 and 3600 seconds gives 60.
 */
private fun programDuration(program: XtreamProgram): Long =
    ((program.endEpochSeconds - program.startEpochSeconds) / 60L).coerceAtLeast(1L)

// Channels named in orderedIds come first, in that order; the rest keep their original order.
private fun List<XtreamChannel>.inLibraryOrder(orderedIds: List<String>): List<XtreamChannel> {
    // An empty id list or a list of fewer than two channels comes back unchanged.
    if (orderedIds.isEmpty() || size < 2) return this
    val byId = associateBy { it.id.toString() }
    val seen = HashSet<String>(size)
    val ordered = ArrayList<XtreamChannel>(size)
    // Example: channels 1, 2, 3, 4 with ordered ids 3, 9, 1 give 3, 1, 2, 4; an unknown id is
    // skipped, and a repeated id adds its channel only once because seen.add fails the second
    // time.
    orderedIds.forEach { id ->
        byId[id]?.takeIf { seen.add(id) }?.let(ordered::add)
    }
    forEach { channel ->
        if (seen.add(channel.id.toString())) ordered.add(channel)
    }
    return ordered
}

// Scrolls only when the target item is not already fully visible.
private suspend fun LazyListState.revealForFocus(targetIndex: Int) {
    val visible = layoutInfo.visibleItemsInfo
    // Before the list has laid out any item it scrolls straight to the target.
    if (visible.isEmpty()) {
        scrollToItem(targetIndex)
        return
    }

    val viewportTop = layoutInfo.viewportStartOffset
    val viewportBottom = layoutInfo.viewportEndOffset
    // Only items lying wholly inside the viewport count as visible.
    val visibleCompleteItems = visible.filter { item ->
        item.offset >= viewportTop && item.offset + item.size <= viewportBottom
    }
    if (visibleCompleteItems.any { it.index == targetIndex }) return

    val firstFullyVisible = visibleCompleteItems.firstOrNull() ?: visible.first()
    val fullyVisibleCount = visibleCompleteItems.size.coerceAtLeast(1)
    // A target above the visible items becomes the first row; one below becomes the last. Example:
    // with items 10 to 15 fully visible, six items, target 18 scrolls to 13 and target 7 scrolls
    // to 7.
    if (targetIndex < firstFullyVisible.index) {
        scrollToItem(targetIndex)
    } else {
        scrollToItem((targetIndex - fullyVisibleCount + 1).coerceAtLeast(0))
    }
}

/**
 * Runs action on key-down of one key and consumes that event; every other event passes through.
 * The top bar uses it for Down.
 */
private fun Modifier.onDpadKey(key: Key, action: () -> Unit): Modifier = onPreviewKeyEvent { event ->
    if (event.type == KeyEventType.KeyDown && event.key == key) {
        action()
        true
    } else {
        false
    }
}

/**
 * requestFocus throws IllegalStateException when the requester is not attached to a focusable
 * node; that case becomes false, which the frame-by-frame retry loops use to try again on the next
 * frame.
 */
internal fun FocusRequester.tryRequestFocus(): Boolean = try {
    requestFocus()
    true
} catch (_: IllegalStateException) {
    false
}

@Composable
internal fun <T> registeredFocusRequester(
    registry: MutableMap<T, FocusRequester>,
    key: T,
): FocusRequester {
    // One requester per key, added to the registry while composed.
    val requester = remember(key) { FocusRequester() }
    DisposableEffect(registry, key, requester) {
        registry[key] = requester
        onDispose {
            // Removed only if the registry still holds this very requester, so a newer
            // registration for the same key is not dropped by an older one's dispose.
            if (registry[key] === requester) registry.remove(key)
        }
    }
    return requester
}

/**
 * 218 dp channel cell plus 32 dp for each optional button column and a 6 dp gap: 224 dp with
 * neither, 288 dp with both.
 */
private fun guideGridStart(showFavoriteHeader: Boolean, isReorderingChannels: Boolean): Dp =
    218.dp +
        (if (showFavoriteHeader) 32.dp else 0.dp) +
        (if (isReorderingChannels) 32.dp else 0.dp) +
        6.dp

/**
 * One-line setters for states, used by helpers that run outside composition.
 */
private fun setLivePlaybackSnapshot(
    target: MutableState<LivePlaybackSnapshot>,
    value: LivePlaybackSnapshot,
) { target.value = value }

private fun setLibraryPreferencesSnapshot(
    target: MutableState<LibraryPreferencesSnapshot>,
    value: LibraryPreferencesSnapshot,
) { target.value = value }

private fun writeSelectedCategoryId(
    target: MutableState<String>,
    value: String,
) { target.value = value }

private fun setChannelState53(
    target: MutableState<XtreamChannel>,
    value: XtreamChannel,
) { target.value = value }

private fun setChannelState56(
    target: MutableState<XtreamChannel>,
    value: XtreamChannel,
) { target.value = value }

private fun setSessionState(
    target: MutableState<XtreamSession>,
    value: XtreamSession,
) { target.value = value }

private fun setProgramState(
    target: MutableState<XtreamProgram>,
    value: XtreamProgram,
) { target.value = value }

private fun setIntegerState77(
    target: MutableState<Int?>,
    value: Int?,
) { target.value = value }

private fun setStringState83(
    target: MutableState<String>,
    value: String,
) { target.value = value }

private fun setChannelListState86(
    target: MutableState<List<XtreamChannel>>,
    value: List<XtreamChannel>,
) { target.value = value }

private fun setCatchupPlaybackState(
    target: MutableState<CatchupPlayback?>,
    value: CatchupPlayback?,
) { target.value = value }

private fun writeErrorMessage(
    target: MutableState<String?>,
    value: String?,
) { target.value = value }

private fun setStringState108(
    target: MutableState<String>,
    value: String,
) { target.value = value }

private fun setStringState123(
    target: MutableState<String>,
    value: String,
) { target.value = value }

private fun writeReorderingChannelId(
    target: MutableState<Int?>,
    value: Int?,
) { target.value = value }

private fun writeChannelOrderDraft(
    target: MutableState<List<XtreamChannel>?>,
    value: List<XtreamChannel>?,
) { target.value = value }

private fun setPendingChannelMoveState(
    target: MutableState<PendingChannelMove?>,
    value: PendingChannelMove?,
) { target.value = value }

private fun setStringListState(
    target: MutableState<List<String>>,
    value: List<String>,
) { target.value = value }

private fun setCategoryEditModeState(
    target: MutableState<CategoryEditMode?>,
    value: CategoryEditMode?,
) { target.value = value }

private fun setStringState173(
    target: MutableState<String>,
    value: String,
) { target.value = value }

private fun setStringSetState176(
    target: MutableState<Set<String>>,
    value: Set<String>,
) { target.value = value }

private fun setStringSetState179(
    target: MutableState<Set<String>>,
    value: Set<String>,
) { target.value = value }

private fun setStringState182(
    target: MutableState<String>,
    value: String,
) { target.value = value }

private fun setStringState185(
    target: MutableState<String>,
    value: String,
) { target.value = value }

private fun setStringState200(
    target: MutableState<String>,
    value: String,
) { target.value = value }

private fun setStringState206(
    target: MutableState<String>,
    value: String,
) { target.value = value }

private fun setFocusCommandState(
    target: MutableState<GuideFocusCommand?>,
    value: GuideFocusCommand?,
) { target.value = value }

private fun setFocusTargetState270(
    target: MutableState<GuideFocusTarget?>,
    value: GuideFocusTarget?,
) { target.value = value }

private fun setFocusTargetState273(
    target: MutableState<GuideFocusTarget?>,
    value: GuideFocusTarget?,
) { target.value = value }

/**
 * Releases the controller when the effect leaves the composition.
 */
private fun DisposableEffectScope.liveGuideControllerEffect(controller: LivePlayerController): DisposableEffectResult = onDispose { controller.release() }

/**
 * Reads the logo bitmap state.
 */
private fun channelLogoValue(state: State<Bitmap?>): Bitmap? = state.value

private fun setStringState721(
    target: MutableState<String>,
    value: String,
) { target.value = value }

/**
 * Fullscreen video with its overlays: channel and programme info, next programmes, neighbouring
 * channels, and an EPG panel toggled with Left and Right.
 */
@Composable
private fun FullscreenPlayer(
    player: ExoPlayer,
    channel: XtreamChannel,
    nowPlaying: XtreamProgram?,
    upcomingPrograms: List<XtreamProgram>,
    previousChannel: XtreamChannel?,
    nextChannel: XtreamChannel?,
    epgVisible: Boolean,
    playerStatusVisible: Boolean,
    playerStatusText: String?,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onChannelUp: () -> Unit,
    onChannelDown: () -> Unit,
    onToggleEpg: () -> Unit,
) {
    // Keyed on channel id, so switching channel shows the overlay again and resets its token.
    var overlayVisible by remember(channel.id) { mutableStateOf(true) }
    var overlayFocusToken by remember(channel.id) { mutableStateOf(0) }
    val playerFocusRequester = remember { FocusRequester() }
    // Starts from the current video size, null while its width or height is not yet known; the
    // listener below updates it.
    var playbackResolution by remember(player) { mutableStateOf(formatPlaybackResolution(player.videoSize)) }

    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                playbackResolution = formatPlaybackResolution(videoSize)
            }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }

    // Each token change restarts this effect, so every key that bumps the token shows the overlay
    // again and restarts the 3.5 s timer; with the EPG open it stays up.
    LaunchedEffect(channel.id, overlayFocusToken, epgVisible) {
        overlayVisible = true
        if (!epgVisible) {
            delay(FULLSCREEN_OVERLAY_TIMEOUT_MILLIS)
            overlayVisible = false
        }
    }

    // The focus target may not be attached yet; retry over a few frames.
    LaunchedEffect(channel.id, epgVisible) {
        // With the EPG panel open, focus belongs to the panel.
        if (epgVisible) return@LaunchedEffect
        repeat(FOCUS_REQUEST_RETRIES) {
            withFrameNanos { }
            if (playerFocusRequester.tryRequestFocus()) {
                return@LaunchedEffect
            }
        }
    }

    val handleArrowUp = {
        onChannelUp()
        overlayVisible = true
        overlayFocusToken += 1
    }

    val handleArrowDown = {
        onChannelDown()
        overlayVisible = true
        overlayFocusToken += 1
    }

    val dispatchKeyEvent = { keyEvent: androidx.compose.ui.input.key.KeyEvent ->
        if (keyEvent.type != KeyEventType.KeyDown) {
            false
        } else when (keyEvent.nativeKeyEvent.keyCode) {
            // Up and Down change channel only while the EPG is closed; with it open they go to the
            // panel.
            KeyEvent.KEYCODE_DPAD_UP -> if (epgVisible) false else {
                handleArrowUp()
                true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> if (epgVisible) false else {
                handleArrowDown()
                true
            }
            // Left with the EPG closed opens it and hides the overlay; with the EPG open, Left is
            // not consumed.
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (!epgVisible) {
                    onToggleEpg()
                    overlayVisible = false
                    true
                } else {
                    false
                }
            }
            // Right closes an open EPG or, with it closed, only shows the overlay; the key is
            // consumed in both cases.
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (epgVisible) {
                    onToggleEpg()
                    overlayVisible = true
                    overlayFocusToken += 1
                    true
                } else {
                    overlayVisible = true
                    overlayFocusToken += 1
                    true
                }
            }
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER -> if (!epgVisible) {
                // OK toggles the overlay while the EPG is closed.
                overlayVisible = !overlayVisible
                true
            } else {
                false
            }
            KeyEvent.KEYCODE_MEDIA_STOP,
            KeyEvent.KEYCODE_BACK -> {
                // Back or Stop is handled here only while the EPG panel or the overlay is up;
                // otherwise it is left unconsumed for the screen's back handling.
                if (epgVisible || overlayVisible) {
                    onBack()
                    overlayVisible = true
                    overlayFocusToken += 1
                    true
                } else false
            }
            else -> false
        }
    }

    // The handler is remembered and replaced whenever one of these keys changes.
    val rememberedOnKeyEvent = remember(
        playerStatusText,
        epgVisible,
        overlayFocusToken,
        overlayVisible,
        onBack,
        onChannelUp,
        onChannelDown,
        onToggleEpg,
    ) { dispatchKeyEvent }

    // The box is focusable and, through onPreviewKeyEvent, sees keys before any focused child.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .testTag("fullscreen_player")
            .onPreviewKeyEvent(rememberedOnKeyEvent)
            .focusRequester(playerFocusRequester)
            .focusable(),
        contentAlignment = Alignment.TopStart,
    ) {
        PlayerSurface(player, false)
        PlayerStatus(playerStatusVisible, playerStatusText, onRetry)

        // EPG panel, 440 dp wide, at the right edge.
        if (epgVisible) {
            FullscreenChannelEpgPanel(
                channel,
                upcomingPrograms,
                Modifier
                    .align(Alignment.CenterEnd)
                    .width(440.dp)
                    .fillMaxHeight()
                    .testTag("fullscreen_epg_panel"),
            )
        }

        // Hint and channel overlay appear only while the overlay is up and the EPG is closed.
        if (overlayVisible && !epgVisible) {
            Box(
                Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth(FULLSCREEN_OVERLAY_WIDTH_FRACTION)
                    .padding(top = 24.dp),
            ) {
                FullscreenEpgHint(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .testTag("fullscreen_epg_hint"),
                )
            }
            Row(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth(FULLSCREEN_OVERLAY_WIDTH_FRACTION)
                    .padding(bottom = 28.dp)
                    .testTag("fullscreen_channel_overlay")
                    .clip(RoundedCornerShape(16.dp))
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                MacawVideoOverlaySurface,
                                MacawVideoOverlaySurfaceAlternate,
                                MacawVideoOverlaySurface,
                            ),
                        ),
                    )
                    .border(1.dp, MacawVideoOverlayBorder, RoundedCornerShape(16.dp))
                    .padding(horizontal = 18.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ChannelLogo(channel, false, 64.dp)
                Spacer(Modifier.width(16.dp))
                Column(Modifier.weight(1.35f)) {
                    MacawText(
                        "NOW PLAYING",
                        color = MacawVideoOverlayTextSecondary,
                        fontSize = 8.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 1.sp,
                    )
                    Spacer(Modifier.height(2.dp))
                    MacawText(
                        channel.name,
                        color = MacawVideoOverlayText,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Black,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(3.dp))
                    MacawText(
                        playbackResolution ?: "RESOLUTION DETECTING...",
                        color = MacawAmber,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 0.7.sp,
                    )
                    Spacer(Modifier.height(5.dp))
                    MacawText(
                        nowPlaying?.title ?: "No program information",
                        color = MacawVideoOverlayText,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (nowPlaying != null) {
                        MacawText(
                            "${formatClock(nowPlaying.startEpochSeconds)} - ${formatClock(nowPlaying.endEpochSeconds)}",
                            color = MacawVideoOverlayTextSecondary,
                            fontSize = 10.sp,
                            maxLines = 1,
                        )
                    }
                }
                Spacer(Modifier.width(18.dp))
                Box(
                    Modifier
                        .width(1.dp)
                        .height(76.dp)
                        .background(MacawVideoOverlayBorder),
                )
                Spacer(Modifier.width(18.dp))
                FullscreenUpcomingPrograms(upcomingPrograms, nowPlaying, modifier = Modifier.width(250.dp))
                // The neighbour column appears only when at least one neighbour exists.
                if (previousChannel != null || nextChannel != null) {
                    Spacer(Modifier.width(18.dp))
                    Box(
                        Modifier
                            .width(1.dp)
                            .height(76.dp)
                            .background(MacawVideoOverlayBorder),
                    )
                    Spacer(Modifier.width(18.dp))
                    Column(
                        Modifier.width(300.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        previousChannel?.let { FullscreenAdjacentChannel(true, it) }
                        nextChannel?.let { FullscreenAdjacentChannel(false, it) }
                    }
                }
            }
        }
    }
}


/**
 * The LIVE section: top bar, category column, preview with programme details, the EPG grid, the
 * catch-up browser and the fullscreen player. Free devices see the guide's premium overlay and
 * get the premium prompt from the favourite, reorder and layout controls.
 */
@Composable
internal fun LiveGuideScreen(
    session: XtreamSession,
    client: XtreamClient,
    epgRepository: XtreamEpgRepository?,
    onChangePlaylist: () -> Unit,
    onOpenMovies: () -> Unit,
    onOpenSeries: () -> Unit,
    onOpenMyList: () -> Unit,
    onRefreshServers: () -> Unit,
    serversRefreshing: Boolean,
    onOpenSearch: () -> Unit,
    onShowPremium: () -> Unit,
    searchReturnFocusSignal: Int,
    onOpenServerManager: () -> Unit,
    serverSettingsFocusSignal: Int,
    initialChannelId: Int?,
    returnOnExit: Boolean,
    scopeChannels: List<XtreamChannel>?,
    onSelectionFinished: (Int?) -> Unit,
    onBackToSearch: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val settingsController = LocalMacawSettingsController.current
    val settings = settingsController.settings
    // Premium decides the EPG lock, favourites, channel reordering and the gated layout options.
    val premium = LocalMacawEntitlementController.current.state.premiumEnabled
    // A free device sees no programme data: the rows draw empty cells under the premium overlay.
    val epgLocked = !premium
    val scope = rememberCoroutineScope()
    val backPressedDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    val credentials = session.credentials
    // Preferences are stored per profile, derived from the credentials.
    val profileId = remember(credentials) { libraryProfileId(credentials) }
    val libraryRepository = remember(context) { SharedPreferencesLibraryPreferencesRepository(context) }
    val categoryRepository = remember(context) { SharedPreferencesCategoryOrderPreferencesRepository(context) }
    val livePlaybackRepository = remember(context) { SharedPreferencesLivePlaybackPreferencesRepository(context) }
    val catchupRepository = remember(context, client) { XtreamCatchupRepository(context, client) }

    // Category state.
    val selectedCategory = remember(session) { mutableStateOf(ALL_LIVE_CHANNELS) }
    // Remembered per session, so a new session starts with nothing unlocked.
    val unlockedCategory = remember(session) { mutableStateOf<String?>(null) }
    val pinPromptCategory = remember { mutableStateOf<String?>(null) }
    val categoryEditMode = remember { mutableStateOf<CategoryEditMode?>(null) }
    val movingCategory = remember { mutableStateOf<String?>(null) }
    val inlineCategoryOrder = remember { mutableStateOf<List<String>?>(null) }
    val hiddenDraft = remember { mutableStateOf<Set<String>?>(null) }
    val lockedDraft = remember { mutableStateOf<Set<String>?>(null) }
    val categoryOrderVersion = remember { mutableStateOf(0) }
    val categoryVisibilityVersion = remember { mutableStateOf(0) }
    val categoryMessage = remember { mutableStateOf<String?>(null) }
    val categoryQuery = remember { mutableStateOf("") }
    // The tips flag is read from shared preferences once, on first composition.
    val showCategoryTips = remember { mutableStateOf(categoryTipsVisible(context)) }
    val lastChannelIdByCategory = remember(session) { mutableStateMapOf<String, Int>() }

    // Guide settings sheet and dialogs.
    val showGuideSettings = remember { mutableStateOf(false) }
    // Each settings page has its own flag; the sheet shows the first page whose flag is set.
    val showChannelSettings = remember { mutableStateOf(false) }
    val showPreviewSettings = remember { mutableStateOf(false) }
    val showLayoutSettings = remember { mutableStateOf(false) }
    val showLockDialog = remember { mutableStateOf(false) }
    val showResetDialog = remember { mutableStateOf(false) }
    val timelineScrollOffset = remember { mutableStateOf(0) }

    // Channels, preview and playback.
    val libraryPreferences = remember(profileId) {
        // Library and playback preferences are loaded again when the profile changes.
        mutableStateOf(libraryRepository.load(profileId, LibraryItemType.CHANNEL))
    }
    val livePlayback = remember(profileId) { mutableStateOf(livePlaybackRepository.load(profileId)) }
    val focusedChannel = remember(session) { mutableStateOf<XtreamChannel?>(null) }
    val selectedProgram = remember(session) { mutableStateOf<XtreamProgram?>(null) }
    val previewChannel = remember(session) { mutableStateOf<XtreamChannel?>(null) }
    val selectedChannelId = remember(session) { mutableStateOf<Int?>(null) }
    val fullscreenVisible = remember { mutableStateOf(false) }
    val fullscreenEpgVisible = remember { mutableStateOf(false) }
    val fullscreenBackArmed = remember { mutableStateOf(false) }
    val lastPlayedChannel = remember(session) { mutableStateOf<XtreamChannel?>(null) }
    val currentProgramState = remember(session) { mutableStateOf<XtreamProgram?>(null) }
    val lastFullscreenChannelId = remember(session) { mutableStateOf<Int?>(null) }
    val isBuffering = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val catchupPlayback = remember { mutableStateOf<CatchupPlayback?>(null) }
    val catchupProgram = remember { mutableStateOf<XtreamCatchupProgram?>(null) }
    val catchupOpen = remember { mutableStateOf(false) }
    val catchupRestoreSignal = remember { mutableStateOf(0) }
    val playerEpoch = remember { mutableStateOf(0) }
    // One controller per context; its callbacks feed buffering and failures into the states above.
    val controller = remember(context) {
        LivePlayerController(
            context,
            onBuffering = { onLivePlayerBuffering(isBuffering, it) },
            onFailure = { showLivePlaybackFailure(catchupPlayback, errorMessage, it) },
        )
    }
    // Releases the controller when the screen leaves the composition.
    DisposableEffect(controller) { liveGuideControllerEffect(controller) }
    PlaybackLifecycleEffect(controller)
    // A catch-up programme that plays to its end returns to the catch-up browser.
    DisposableEffect(controller) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // A catch-up programme played to its end stops and signals the catch-up browser to
                // restore its focus.
                if (playbackState == Player.STATE_ENDED && catchupPlayback.value != null) {
                    finishCatchupPlayback(controller, catchupPlayback, playerEpoch)
                    catchupRestoreSignal.value += 1
                }
            }
        }
        controller.player.addListener(listener)
        onDispose { controller.player.removeListener(listener) }
    }

    // Channel reordering.
    val reorderingChannelId = remember { mutableStateOf<Int?>(null) }
    // Reorder state: the draft list, a move counter, a changed flag and the pending scroll anchor.
    val channelOrderDraft = remember { mutableStateOf<List<XtreamChannel>?>(null) }
    val channelOrderRevision = remember { mutableStateOf(0) }
    val channelOrderDirty = remember { mutableStateOf(false) }
    val pendingChannelMove = remember { mutableStateOf<PendingChannelMove?>(null) }

    // EPG state.
    val epgByChannel = remember(session) { mutableStateMapOf<Int, List<XtreamProgram>>() }
    // shortEpgRequested marks channels asked of the repository, shortEpgReady channels fetched
    // directly from the provider; each mark is set before its request, so the same page read does
    // not ask again.
    val shortEpgRequested = remember(session) { mutableStateMapOf<Int, Boolean>() }
    val shortEpgReady = remember(session) { mutableStateMapOf<Int, Boolean>() }
    val exactFullEpgReady = remember(session) { mutableStateMapOf<Int, Boolean>() }
    val fullEpgRefreshInProgress = remember(session) { mutableStateOf(false) }
    // Status text; GUIDE UNAVAILABLE and GUIDE ON DEMAND switch the page loader to direct
    // requests.
    val epgStatus = remember(session) { mutableStateOf("GUIDE LOADING") }
    val replaceEpgWindowOnNextRead = remember(session) { mutableStateOf(false) }
    val epgCacheRevision = remember(session) { mutableStateOf(0) }
    val epgPageStart = remember(session) { mutableStateOf(0) }
    // Hours the grid is shifted from now; selecting a category sets it back to 0.
    val hourOffset = remember(session) { mutableStateOf(0) }
    val epgGridJumpTarget = remember { mutableStateOf<GuideProgramKey?>(null) }
    val epgGridScrollIndex = remember { mutableStateOf(0) }

    // Focus.
    val focusSerial = remember { mutableStateOf(0) }
    // Focus queue state consumed by the LaunchedEffect below.
    val focusCommand = remember { mutableStateOf<GuideFocusCommand?>(null) }
    val returnFocusTarget = remember { mutableStateOf<GuideFocusTarget>(GuideFocusTarget.Preview) }
    val liveTabRequester = remember { FocusRequester() }
    val moviesTabRequester = remember { FocusRequester() }
    val seriesTabRequester = remember { FocusRequester() }
    val myListTabRequester = remember { FocusRequester() }
    val refreshServersRequester = remember { FocusRequester() }
    val premiumRequester = remember { FocusRequester() }
    val searchRequester = remember { FocusRequester() }
    val settingsRequester = remember { FocusRequester() }
    val contentRequester = remember { FocusRequester() }
    val categoryHeaderRequester = remember { FocusRequester() }
    val previewRequester = remember { FocusRequester() }
    val catchupButtonRequester = remember { FocusRequester() }
    val guideSettingsButtonRequester = remember { FocusRequester() }
    val lockedPremiumRequester = remember { FocusRequester() }
    // Requesters registered by rows, keyed by channel id or programme key.
    val channelFocusRequesters = remember(session) { mutableMapOf<Int, FocusRequester>() }
    val favoriteFocusRequesters = remember(session) { mutableMapOf<Int, FocusRequester>() }
    val reorderFocusRequesters = remember(session) { mutableMapOf<Int, FocusRequester>() }
    val programFocusRequesters = remember(session) { mutableMapOf<GuideProgramKey, FocusRequester>() }
    val categoryListState = rememberLazyListState()
    val channelListState = rememberLazyListState()
    // One buffer slot lets tryEmit in focus and click callbacks hand a value over without
    // suspending.
    val previewFocusRelay = remember { MutableSharedFlow<GuidePreviewFocus?>(extraBufferCapacity = 1) }
    val channelPreviewSelectionRelay = remember { MutableSharedFlow<XtreamChannel?>(extraBufferCapacity = 1) }

    // Catalogue: categories in the saved order, hidden and locked ones from the repository.
    val catalog = session.catalog
    // Hidden categories are read again from the repository when the visibility version changes.
    val hiddenCategoryIds = remember(profileId, categoryVisibilityVersion.value) {
        categoryRepository.hiddenIds(profileId, CategoryOrderSection.LIVE)
    }
    // Locked set, including the adult defaults, for the current catalogue.
    val lockedCategoryIds = remember(profileId, categoryVisibilityVersion.value, catalog.categories) {
        categoryRepository.lockedIdsWithAdultDefaults(profileId, CategoryOrderSection.LIVE, catalog.categories)
    }
    // Saved order mapped back to categories; ids no longer in the catalogue are dropped.
    val orderedCategories = remember(profileId, categoryOrderVersion.value, catalog.categories) {
        val byId = catalog.categories.associateBy { it.id }
        categoryRepository.order(profileId, CategoryOrderSection.LIVE, catalog.categories.map { it.id })
            .mapNotNull(byId::get)
    }
    val editMode = categoryEditMode.value
    // During reorder editing the inline draft replaces the saved order; hidden categories stay
    // listed only while hiding.
    val columnCategories = run {
        val order = inlineCategoryOrder.value
        val ordered = if (order == null) orderedCategories else {
            val byId = orderedCategories.associateBy { it.id }
            order.mapNotNull(byId::get)
        }
        // Hidden categories stay listed while hiding, so they can be shown again.
        if (editMode == CategoryEditMode.HIDE) ordered else ordered.filterNot { it.id in hiddenCategoryIds }
    }
    // Channel pipeline: scope or catalogue, then library order, then hidden categories removed.
    val sourceChannels = remember(scopeChannels, catalog.channels, libraryPreferences.value.orderedIds, hiddenCategoryIds) {
        (scopeChannels ?: catalog.channels)
            .inLibraryOrder(libraryPreferences.value.orderedIds)
            .filterNot { it.categoryId in hiddenCategoryIds }
    }
    // Then locked categories are removed for the live list.
    val liveChannels = remember(sourceChannels, lockedCategoryIds) {
        sourceChannels.withoutLockedCategories(lockedCategoryIds) { it.categoryId }
    }
    // Recent channels in the order the snapshot lists them, only those still live.
    val recentChannels = remember(liveChannels, livePlayback.value) {
        val byId = liveChannels.associateBy { it.id }
        livePlayback.value.getRecentlyWatchedChannelIds().mapNotNull(byId::get)
    }
    // Channels of the selected category.
    val categoryChannels = channelsForCategory(
        liveChannels,
        recentChannels,
        sourceChannels,
        libraryPreferences,
        lockedCategoryIds,
        unlockedCategory,
        selectedCategory.value,
    )
    // While a channel is being moved the draft is shown instead.
    val channels = channelOrderDraft.value?.takeIf { reorderingChannelId.value != null } ?: categoryChannels
    // Counts per provider category from sourceChannels plus the three virtual counts. Example: 40
    // live channels with 3 starred give 40 for all channels and 3 for favourites.
    val categoryCounts = remember(sourceChannels, liveChannels, recentChannels, libraryPreferences.value) {
        sourceChannels.groupingBy { it.categoryId }.eachCount() + mapOf(
            ALL_LIVE_CHANNELS to liveChannels.size,
            RECENTLY_WATCHED_LIVE to recentChannels.size,
            FAVORITE_LIVE_CHANNELS to liveChannels.count { it.id.toString() in libraryPreferences.value.favoriteIds },
        )
    }
    // Requesters exist for every catalogue category, hidden ones included, so focus commands can
    // always find one.
    val allCategoryIds = listOf(ALL_LIVE_CHANNELS, RECENTLY_WATCHED_LIVE, FAVORITE_LIVE_CHANNELS) +
        catalog.categories.map { it.id }
    val categoryRequesters = remember(allCategoryIds) { allCategoryIds.associateWith { FocusRequester() } }

    // Favourites require premium.
    val canFavorite = premium
    val showFavoriteButtons = settings.showFavoriteButtons && canFavorite
    val previewMode = settings.channelPreviewMode
    // With preview OFF nothing plays outside fullscreen.
    val playingChannel = if (previewMode == ChannelPreviewMode.OFF && !fullscreenVisible.value) null else previewChannel.value

    // Playback follows the channel in the player; a catch-up programme takes the player over.
    LaunchedEffect(playingChannel?.id, playerEpoch.value) {
        // While catch-up plays, live playback is left alone.
        if (catchupPlayback.value != null) return@LaunchedEffect
        val channel = playingChannel ?: return@LaunchedEffect
        errorMessage.value = null
        controller.play(channel.id, channel.name, liveStreamUrlFor(client, session, channel))
        // Each live start is recorded in the recently watched list.
        livePlayback.value = livePlaybackRepository.record(profileId, channel.id)
    }

    // Focus preview and selection relays: details follow focus after a short pause, and the
    // preview modes that play on focus hand the channel to the player.
    LaunchedEffect(session) {
        // Details follow focus; collectLatest drops the work for a channel once a newer one
        // arrives.
        previewFocusRelay.collectLatest { focus ->
            if (focus != null) {
                handleGuidePreviewFocus(
                    focus, lockedCategoryIds, epgByChannel, selectedCategory, unlockedCategory,
                    focusedChannel, selectedProgram,
                )
            }
        }
    }
    // Restarts when the preview mode changes, so switching to ON_OK or OFF stops focus-driven
    // previews.
    LaunchedEffect(session, previewMode) {
        channelPreviewSelectionRelay.collectLatest { channel ->
            if (previewMode == ChannelPreviewMode.AFTER_ONE_SECOND || previewMode == ChannelPreviewMode.IMMEDIATELY) {
                handleChannelPreview(channel, previewMode, lockedCategoryIds, selectedCategory, unlockedCategory, previewChannel)
            }
        }
    }

    // EPG: the page of channels around the list position is read from the cache, and channels the
    // cache lacks are fetched as short EPG.
    LaunchedEffect(channelListState) {
        // The first visible row drives the EPG page start.
        snapshotFlow { channelListState.firstVisibleItemIndex }
            .collect { alignEpgPageStart(it, epgPageStart) }
    }
    LaunchedEffect(epgRepository, session) {
        val repository = epgRepository ?: return@LaunchedEffect
        // The full refresh runs in a child coroutine so that collecting updates starts at once.
        launch { repository.ensureFullRefresh(credentials, liveChannels.take(FULL_XMLTV_CHANNEL_LIMIT)) }
        repository.updates.collect { update ->
            handleEpgCacheUpdate(
                update, profileId, epgSourceId(credentials), epgByChannel, shortEpgRequested, shortEpgReady,
                exactFullEpgReady, fullEpgRefreshInProgress, epgStatus, replaceEpgWindowOnNextRead, epgCacheRevision,
            )
        }
    }
    // Runs again when the list, page start, cache revision or repository changes.
    LaunchedEffect(channels, epgPageStart.value, epgCacheRevision.value, epgRepository) {
        val page = channels.drop(epgPageStart.value).take(EPG_CACHE_PAGE_SIZE)
        if (page.isEmpty()) return@LaunchedEffect
        if (epgRepository != null) {
            val cached = epgRepository.loadCached(credentials, page)
            // A replace flag set by a cache update clears the map before the new page is stored.
            if (replaceEpgWindowOnNextRead.value) {
                epgByChannel.clear()
                replaceEpgWindowOnNextRead.value = false
            }
            cached.forEach { (channelId, programs) -> epgByChannel[channelId] = programs }
            // Only channels still without data and not yet requested go to the short refresh.
            val missing = page.filter { epgByChannel[it.id].isNullOrEmpty() && shortEpgRequested[it.id] != true }
            missing.forEach { shortEpgRequested[it.id] = true }
            epgRepository.requestShortRefresh(credentials, missing)
        }
        // Without a repository, or once its guide turned out unavailable, the page's channels get
        // the short EPG straight from the provider, a few channels per request.
        if (epgRepository == null || epgStatus.value == "GUIDE UNAVAILABLE" || epgStatus.value == "GUIDE ON DEMAND") {
            page.filter { epgByChannel[it.id].isNullOrEmpty() && shortEpgReady[it.id] != true }
                .chunked(EPG_FALLBACK_BATCH_SIZE)
                .forEach { batch ->
                    batch.forEach { shortEpgReady[it.id] = true }
                    val result = client.loadShortEpg(credentials, batch)
                    if (result is XtreamEpgResult.Success) {
                        result.programsByChannel.forEach { (channelId, programs) -> epgByChannel[channelId] = programs }
                        if (epgRepository != null) epgStatus.value = "GUIDE ON DEMAND"
                    }
                }
        }
        // The current page is protected from trimming.
        trimEpgMemory(epgByChannel, page.map { it.id }.toSet())
    }

    // The focus command queue: reveal the target's row, then retry until its requester is attached.
    LaunchedEffect(focusCommand.value) {
        // The target's row or category is revealed first.
        val command = focusCommand.value ?: return@LaunchedEffect
        val target = command.target
        when (target) {
            is GuideFocusTarget.Category -> {
                val index = (listOf(ALL_LIVE_CHANNELS, RECENTLY_WATCHED_LIVE, FAVORITE_LIVE_CHANNELS) + columnCategories.map { it.id })
                    .indexOf(target.id)
                if (index >= 0) categoryListState.revealForFocus(index)
            }
            is GuideFocusTarget.Channel -> channels.indexOfFirst { it.id == target.id }.takeIf { it >= 0 }?.let { channelListState.revealForFocus(it) }
            is GuideFocusTarget.Favorite -> channels.indexOfFirst { it.id == target.id }.takeIf { it >= 0 }?.let { channelListState.revealForFocus(it) }
            is GuideFocusTarget.Reorder -> channels.indexOfFirst { it.id == target.id }.takeIf { it >= 0 }?.let { channelListState.revealForFocus(it) }
            is GuideFocusTarget.Program -> channels.indexOfFirst { it.id == target.key.channelId }.takeIf { it >= 0 }?.let { channelListState.revealForFocus(it) }
            else -> Unit
        }
        // Then focus is retried frame by frame for up to eight frames.
        repeat(FOCUS_REQUEST_RETRIES) {
            withFrameNanos { }
            val requester = when (target) {
                is GuideFocusTarget.Category -> categoryRequesters[target.id]
                is GuideFocusTarget.Channel -> channelFocusRequesters[target.id]
                is GuideFocusTarget.Favorite -> favoriteFocusRequesters[target.id]
                is GuideFocusTarget.Reorder -> reorderFocusRequesters[target.id]
                is GuideFocusTarget.Program -> programFocusRequesters[target.key]
                GuideFocusTarget.Preview -> previewRequester
                GuideFocusTarget.LiveTab -> liveTabRequester
                GuideFocusTarget.SettingsTab -> settingsRequester
            }
            if (requester?.tryRequestFocus() == true) return@LaunchedEffect
        }
    }
    // A window shift focuses the programme that caused it once its cell is drawn.
    LaunchedEffect(epgGridJumpTarget.value, hourOffset.value) {
        // After a window shift, the programme that caused it is focused once the grid shows it.
        val target = epgGridJumpTarget.value ?: return@LaunchedEffect
        focusProgram(epgGridScrollIndex, focusSerial, focusCommand, channels.indexOfFirst { it.id == target.channelId }, target)
        clearEpgGridJumpTarget(epgGridJumpTarget)
    }
    // First focus: the channel handed in, else the first channel.
    LaunchedEffect(session) {
        // Initial focus goes to the channel passed in, which also becomes the preview; otherwise
        // to the first channel.
        val start = initialChannelId?.let { id -> liveChannels.firstOrNull { it.id == id } }
        if (start != null) {
            previewChannel.value = start
            enqueueFocus(focusSerial, focusCommand, GuideFocusTarget.Channel(start.id))
        } else {
            focusFirstChannel(channels, focusSerial, focusCommand)
        }
    }
    LaunchedEffect(searchReturnFocusSignal) {
        // Returning from search focuses the Search button.
        if (searchReturnFocusSignal > 0) repeat(FOCUS_REQUEST_RETRIES) { withFrameNanos { }; if (searchRequester.tryRequestFocus()) return@LaunchedEffect }
    }
    LaunchedEffect(serverSettingsFocusSignal) {
        // Returning from server settings focuses the Settings button through the queue.
        if (serverSettingsFocusSignal > 0) enqueueFocus(focusSerial, focusCommand, GuideFocusTarget.SettingsTab)
    }

    // In edit mode a click edits the category; otherwise it selects it and resets the hour offset.
    val selectCategoryId: (String) -> Unit = { categoryId ->
        if (categoryEditMode.value != null) {
            toggleCategoryInEdit(
                HashSet(orderedCategories.map { it.id }), categoryEditMode, movingCategory, hiddenDraft, lockedDraft, categoryId,
            )
        } else {
            selectCategory(lockedCategoryIds, unlockedCategory, pinPromptCategory, selectedCategory, categoryId)
            hourOffset.value = 0
        }
    }
    // Entering fullscreen arms Back when the guide should return a choice.
    val enterFullscreen: (XtreamChannel) -> Unit = { channel ->
        previewChannel.value = channel
        lastPlayedChannel.value = channel
        fullscreenBackArmed.value = returnOnExit
        fullscreenVisible.value = true
    }
    // RETRY in the preview and in fullscreen: clear the error and play the channel again.
    val retryPlayback: () -> Unit = {
        errorMessage.value = null
        playerEpoch.value += 1
    }
    // Gated actions show the premium prompt.
    val supportedToast: () -> Unit = onShowPremium

    // A short Back acts normally; holding Back opens fullscreen.
    GuideFullscreenShortcut(
        enabled = !fullscreenVisible.value && catchupPlayback.value == null && previewChannel.value != null,
        onShortBack = { pressBack(backPressedDispatcher) },
        onHoldBack = { previewChannel.value?.let(enterFullscreen) },
    )
    // Back at the top of the guide: the caller that opened it gets the channel back.
    BackHandler(enabled = returnOnExit || onBackToSearch != null) {
        if (returnOnExit) onSelectionFinished(previewChannel.value?.id ?: initialChannelId) else onBackToSearch?.invoke()
    }
    // Back in the catch-up browser closes it and focuses the preview.
    BackHandler(enabled = catchupOpen.value && catchupPlayback.value == null) {
        catchupOpen.value = false
        enqueueFocus(focusSerial, focusCommand, GuideFocusTarget.Preview)
    }
    // Back in category edit saves the edits.
    BackHandler(enabled = categoryEditMode.value != null) {
        confirmCategoryEdit(
            categoryEditMode, hiddenCategoryIds, hiddenDraft, lockedDraft, inlineCategoryOrder, categoryRepository, profileId,
            categoryOrderVersion, categoryVisibilityVersion, movingCategory, selectedCategory, unlockedCategory,
            true, catalog.categories, libraryPreferences, categoryMessage,
        )
    }
    // Back while reordering saves the order.
    BackHandler(enabled = reorderingChannelId.value != null) {
        finishChannelReordering(
            scope, channelOrderDraft, channelOrderDirty, channelOrderRevision, reorderingChannelId, pendingChannelMove,
            focusSerial, focusCommand, libraryRepository, profileId, libraryPreferences, reorderingChannelId.value,
        )
    }
    BackHandler(enabled = fullscreenVisible.value) {
        // The EPG panel flag fills the overlay role and fullscreenVisible the menu role, so the
        // first Back closes an open panel and the next leaves fullscreen.
        handleFullscreenBack(
            onSelectionFinished, fullscreenEpgVisible, fullscreenBackArmed, previewChannel, epgByChannel,
            lastChannelIdByCategory, channels, settingsController, controller, lastPlayedChannel, currentProgramState,
            selectedCategory, lastFullscreenChannelId, fullscreenVisible,
        )
    }
    // Composed last among the BackHandlers, so while enabled it runs before the fullscreen,
    // reorder, edit, browser and exit handlers; Back during catch-up stops it and restores the
    // browser.
    BackHandler(enabled = catchupPlayback.value != null) {
        stopCatchupPlayback(controller, catchupPlayback, playerEpoch)
        catchupRestoreSignal.value += 1
    }

    Box(modifier = modifier.fillMaxSize().background(MacawAppBackground)) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Down from the top bar returns to the remembered target.
            MainNavigation(
                serverBadge = null,
                liveTabRequester = liveTabRequester,
                moviesTabRequester = moviesTabRequester,
                seriesTabRequester = seriesTabRequester,
                myListTabRequester = myListTabRequester,
                refreshServersRequester = refreshServersRequester,
                premiumRequester = premiumRequester,
                searchRequester = searchRequester,
                settingsRequester = settingsRequester,
                contentRequester = contentRequester,
                onMoveDown = { focusReturnTarget(returnFocusTarget, focusSerial, focusCommand) },
                onLiveClick = { focusFirstChannel(channels, focusSerial, focusCommand) },
                onMoviesClick = onOpenMovies,
                onSeriesClick = onOpenSeries,
                onMyListClick = onOpenMyList,
                onRefreshClick = onRefreshServers,
                refreshing = serversRefreshing,
                onPremiumClick = onShowPremium,
                onSearchClick = onOpenSearch,
                onSettingsClick = onOpenServerManager,
                onFocusContent = { focusReturnTarget(returnFocusTarget, focusSerial, focusCommand) },
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(start = 22.dp, end = 22.dp, bottom = 14.dp),
            ) {
                Column(modifier = Modifier.width(220.dp).fillMaxHeight()) {
                    categoryMessage.value?.let { message ->
                        CategoryStatusMessage(message) { categoryMessage.value = null }
                    }
                    // Category column: its entry focus is the selected category's requester, or
                    // all channels; consuming a category selects it and focuses its remembered or
                    // first channel.
                    LiveCategoryColumn(
                        categories = columnCategories,
                        selectedId = selectedCategory.value,
                        itemFocus = categoryRequesters,
                        channels = liveChannels,
                        favoriteIds = libraryPreferences.value.favoriteIds,
                        recentChannels = recentChannels,
                        hiddenChannelIds = emptySet(),
                        counts = categoryCounts,
                        listState = categoryListState,
                        headerFocus = categoryHeaderRequester,
                        listFocus = categoryRequesters[selectedCategory.value] ?: categoryRequesters.getValue(ALL_LIVE_CHANNELS),
                        onExitLeft = {
                            moveFromCategoriesToLiveTab(selectedCategory.value, categoryEditMode, returnFocusTarget, focusSerial, focusCommand)
                        },
                        editMode = editMode,
                        heldCategoryId = movingCategory.value,
                        searching = categoryQuery.value.isNotEmpty(),
                        searchTitle = "Search categories…",
                        searchQuery = categoryQuery.value,
                        onSearchQueryChange = { categoryQuery.value = it },
                        collapsed = emptySet(),
                        hidden = if (editMode == CategoryEditMode.HIDE) hiddenDraft.value.orEmpty() else hiddenCategoryIds,
                        locked = if (editMode == CategoryEditMode.LOCK) lockedDraft.value.orEmpty() else lockedCategoryIds,
                        favoriteFolders = emptySet(),
                        pinnedFavoriteFolderId = null,
                        favoriteStreamFolderIds = emptySet(),
                        onSelect = selectCategoryId,
                        onToggleCollapse = {},
                        onToggleFavoriteFolder = {},
                        onToggleFavorite = {},
                        onConsumeCategory = { categoryId ->
                            selectCategoryId(categoryId)
                            focusSelectedCategoryChannel(
                                lastChannelIdByCategory, selectedCategory, liveChannels, recentChannels, sourceChannels,
                                libraryPreferences, lockedCategoryIds, unlockedCategory, focusSerial, focusCommand, categoryId,
                            )
                        },
                        onStartSearch = {},
                        onCollapse = {
                            focusSelectedCategoryChannel(
                                lastChannelIdByCategory, selectedCategory, liveChannels, recentChannels, sourceChannels,
                                libraryPreferences, lockedCategoryIds, unlockedCategory, focusSerial, focusCommand, selectedCategory.value,
                            )
                        },
                        onMoveCategories = { delta -> moveInlineCategories(inlineCategoryOrder, movingCategory, delta) },
                        showTips = showCategoryTips.value,
                    )
                }
                Spacer(Modifier.width(16.dp))
                Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
                    // The preview gets playingChannel, so with preview OFF it stays empty outside
                    // fullscreen.
                    PreviewAndProgramDetails(
                        player = controller.player,
                        previewChannel = playingChannel,
                        focusedChannel = focusedChannel.value,
                        program = selectedProgram.value,
                        isBuffering = isBuffering.value,
                        errorMessage = errorMessage.value,
                        onRetry = retryPlayback,
                        focusRequester = previewRequester,
                        onMoveUp = { moveFromPreviewToLiveTab(returnFocusTarget, focusSerial, focusCommand) },
                        onMoveDown = { catchupButtonRequester.tryRequestFocus() },
                        onSelect = { playingChannel?.let(enterFullscreen) },
                    )
                    Spacer(Modifier.height(10.dp))
                    // Down from the action row goes to the return target unless the catch-up
                    // browser is open.
                    GuideActionRow(
                        catchupFocusRequester = catchupButtonRequester,
                        settingsFocusRequester = guideSettingsButtonRequester,
                        onOpenActiveCatchup = { catchupOpen.value = true },
                        onOpenGuideSettings = { openGuideSettings(showGuideSettings) },
                        onMoveDownOutOfAction = {
                            if (catchupOpen.value) Unit else focusReturnTarget(returnFocusTarget, focusSerial, focusCommand)
                        },
                    )
                    Spacer(Modifier.height(8.dp))
                    // The catch-up browser replaces the timeline and grid while open.
                    if (catchupOpen.value) {
                        CatchupBrowser(
                            session = session,
                            repository = catchupRepository,
                            categoryChannels = channels,
                            restoreFocusSignal = catchupRestoreSignal.value,
                            onPlay = { channel, program ->
                                playCatchupProgram(controller, client, session, catchupPlayback, catchupProgram, channel, program)
                            },
                        )
                    } else {
                        GuideTimelineScale(hourOffset = hourOffset.value, showFavorites = canFavorite)
                        // The reorder key handler runs before the grid's own key handlers.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth()
                                .onPreviewKeyEvent(
                                    ChannelReorderKeyHandler(
                                        channels, reorderingChannelId, channels, channelListState, channelOrderDraft,
                                        channelOrderRevision, channelOrderDirty, pendingChannelMove,
                                    ),
                                ),
                        ) {
                            // With preview OFF a channel click opens fullscreen; otherwise a
                            // second click on the preview channel does. The displayed list is
                            // passed to moveChannel twice.
                            LiveGuideRows(
                                canFavorite = canFavorite,
                                channels = channels,
                                programsByChannel = epgByChannel,
                                selectedChannelId = previewChannel.value?.id,
                                favoriteKeys = libraryPreferences.value.favoriteIds,
                                playingChannelId = playingChannel?.id,
                                listState = channelListState,
                                channelFocusRequesters = channelFocusRequesters,
                                favoriteFocusRequesters = favoriteFocusRequesters,
                                reorderFocusRequesters = reorderFocusRequesters,
                                programFocusRequesters = programFocusRequesters,
                                restoreFocus = false,
                                categoryFocusRequester = categoryRequesters[selectedCategory.value] ?: categoryHeaderRequester,
                                hourOffset = hourOffset.value,
                                onExitGuide = { catchupButtonRequester.tryRequestFocus() },
                                onMoveFocus = { focusTarget(focusSerial, focusCommand, it) },
                                onProgramFocused = { _, _ -> },
                                onFocusTarget = { returnFocusTarget.value = it },
                                onChannelFocused = { channel ->
                                    previewAndSelectChannel(previewFocusRelay, channelPreviewSelectionRelay, lastChannelIdByCategory, selectedCategory, channel)
                                    returnFocusTarget.value = GuideFocusTarget.Channel(channel.id)
                                },
                                onChannelSelected = { channel ->
                                    onChannelClickedWithPreview(settingsController, previewChannel, selectedChannelId, fullscreenVisible, channel)
                                    if (fullscreenVisible.value) enterFullscreen(channel)
                                },
                                onToggleFavorite = { channel ->
                                    toggleFavoriteOrFallback(
                                        premium, supportedToast, libraryPreferences, lockedCategoryIds, channels, libraryRepository,
                                        profileId, selectedCategory, focusSerial, focusCommand, channel,
                                    )
                                },
                                onMoveChannelUp = { channel ->
                                    moveChannel(channels, channels, channelListState, channelOrderDraft, channelOrderRevision, channelOrderDirty, pendingChannelMove, channel, -1)
                                },
                                onMoveChannelDown = { channel ->
                                    moveChannel(channels, channels, channelListState, channelOrderDraft, channelOrderRevision, channelOrderDirty, pendingChannelMove, channel, 1)
                                },
                                onChannelLongPress = { channel ->
                                    onChannelReorderClick(
                                        premium, supportedToast, reorderingChannelId, scope, channelOrderDraft, channelOrderDirty,
                                        channelOrderRevision, pendingChannelMove, focusSerial, focusCommand, libraryRepository,
                                        profileId, libraryPreferences, channels, channel,
                                    )
                                },
                                onProgramSelected = { channel, program, key ->
                                    previewProgram(channelPreviewSelectionRelay, previewFocusRelay, channel, program, key)
                                    returnFocusTarget.value = GuideFocusTarget.Program(key)
                                },
                                onShiftTimeline = {},
                                epgLocked = epgLocked,
                                lockedPremiumFocusRequester = lockedPremiumRequester,
                                reorderingChannelId = reorderingChannelId.value,
                                onMoveEpgWindow = { offset, key ->
                                    hourOffset.value = offset
                                    epgGridJumpTarget.value = key
                                },
                            )
                            // Free users see the premium overlay over the programme area.
                            if (epgLocked) {
                                EpgPremiumOverlay(
                                    columnOffset = guideGridStart(showFavoriteButtons, settings.showReorderButtons),
                                    focusRequester = lockedPremiumRequester,
                                    onOpenSettings = onShowPremium,
                                )
                            }
                        }
                    }
                }
            }
        }

        val fullscreenChannel = previewChannel.value
        // Fullscreen plays the preview channel, with neighbours taken from the fullscreen
        // sequence.
        if (fullscreenVisible.value && fullscreenChannel != null) {
            val programs = epgByChannel[fullscreenChannel.id].orEmpty()
            FullscreenPlayer(
                player = controller.player,
                channel = fullscreenChannel,
                nowPlaying = currentProgram(programs),
                upcomingPrograms = programs,
                previousChannel = adjacentFullscreenChannel(
                    previewChannel, null, channels, liveChannels, recentChannels, sourceChannels, libraryPreferences,
                    lockedCategoryIds, unlockedCategory, -1,
                ),
                nextChannel = adjacentFullscreenChannel(
                    previewChannel, null, channels, liveChannels, recentChannels, sourceChannels, libraryPreferences,
                    lockedCategoryIds, unlockedCategory, 1,
                ),
                epgVisible = fullscreenEpgVisible.value,
                playerStatusVisible = isBuffering.value,
                playerStatusText = errorMessage.value,
                onBack = {
                    handleFullscreenBack(
                        onSelectionFinished, fullscreenEpgVisible, fullscreenBackArmed, previewChannel, epgByChannel,
                        lastChannelIdByCategory, channels, settingsController, controller, lastPlayedChannel, currentProgramState,
                        selectedCategory, lastFullscreenChannelId, fullscreenVisible,
                    )
                },
                onRetry = retryPlayback,
                onChannelUp = {
                    switchToPreviousFullscreenChannel(
                        epgByChannel, previewChannel, null, channels, liveChannels, recentChannels, sourceChannels,
                        libraryPreferences, lockedCategoryIds, unlockedCategory, lastPlayedChannel, currentProgramState,
                    )
                },
                onChannelDown = {
                    switchToNextFullscreenChannel(
                        epgByChannel, previewChannel, null, channels, liveChannels, recentChannels, sourceChannels,
                        libraryPreferences, lockedCategoryIds, unlockedCategory, lastPlayedChannel, currentProgramState,
                    )
                },
                onToggleEpg = { fullscreenEpgVisible.value = !fullscreenEpgVisible.value },
            )
        }
        // The catch-up player covers everything; RETRY replays the same programme.
        if (catchupPlayback.value != null) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black)
                    .testTag("catchup_player"),
            ) {
                PlayerSurface(controller.player, false)
                PlayerStatus(isBuffering.value, errorMessage.value) {
                    errorMessage.value = null
                    catchupPlayback.value?.let { playing ->
                        playCatchupProgram(controller, client, session, catchupPlayback, catchupProgram, playing.channel, playing.program)
                    }
                }
            }
        }

        // PIN prompt for a locked category.
        pinPromptCategory.value?.let { categoryId ->
            CategoryPinDialog(
                title = "UNLOCK CATEGORY",
                expectedPin = { categoryRepository.parentalPin(profileId) },
                onVerified = { selectCategory(categoryId, unlockedCategory, selectedCategory, pinPromptCategory) },
                onDismiss = { clearCategorySearch(pinPromptCategory) },
            )
        }
        // PIN check before lock editing starts.
        if (showLockDialog.value) {
            CategoryPinDialog(
                title = "PARENTAL LOCKS",
                expectedPin = { categoryRepository.parentalPin(profileId) },
                onVerified = { applyCategoryLock(lockedCategoryIds, showLockDialog, lockedDraft, categoryEditMode) },
                onDismiss = { closeLockSheet(showLockDialog) },
            )
        }
        // Reset confirmation.
        if (showResetDialog.value) {
            CategoryResetDialog(
                onReset = {
                    resetCategoryOrder(
                        categoryRepository, profileId, categoryOrderVersion, categoryVisibilityVersion, showResetDialog,
                        categoryMessage, selectedCategory,
                    )
                },
                onDismiss = { closeResetDialog(showResetDialog, showGuideSettings) },
            )
        }
        // The sheet page is chosen by the first page flag that is set.
        if (showGuideSettings.value || showChannelSettings.value || showPreviewSettings.value || showLayoutSettings.value) {
            LiveGuideSettingsSheet(
                page = when {
                    showChannelSettings.value -> LiveGuideSettingsPage.CHANNEL_INFORMATION
                    showPreviewSettings.value -> LiveGuideSettingsPage.CHANNEL_PREVIEW
                    showLayoutSettings.value -> LiveGuideSettingsPage.GUIDE_LAYOUT
                    else -> LiveGuideSettingsPage.MAIN
                },
                settings = settings,
                tipsVisible = showCategoryTips.value,
                onReorderCategories = {
                    applyCategoryReorder(
                        premium, supportedToast, orderedCategories, showGuideSettings, categoryMessage, inlineCategoryOrder,
                        movingCategory, categoryEditMode,
                    )
                },
                onHideCategories = {
                    applyCategoryHide(
                        premium, supportedToast, hiddenCategoryIds, showGuideSettings, categoryMessage, hiddenDraft, categoryEditMode,
                    )
                },
                onLockCategories = { openLockDialog(showGuideSettings, categoryMessage, showLockDialog) },
                onToggleTips = { toggleCategoryTips(context, showCategoryTips, categoryMessage) },
                onResetCategories = {
                    showGuideSettings.value = false
                    showResetDialog.value = true
                },
                onOpenChannelInformation = { closeAndOpenPanel(showGuideSettings, showChannelSettings) },
                onOpenChannelPreview = {
                    showGuideSettings.value = false
                    clearMessageAndShowPanel(categoryMessage, showPreviewSettings)
                },
                onOpenGuideLayout = { closeAndOpenOtherPanel(showGuideSettings, showLayoutSettings) },
                onToggleColorfulEpg = { onColorfulEpgToggle(premium, supportedToast, settingsController, showLayoutSettings) },
                onToggleTimeLine = { onTimelineToggle(settingsController) },
                onTimelineWidth = { width ->
                    onTimelineWidthSelected(premium, supportedToast, settingsController, showLayoutSettings, timelineScrollOffset, width)
                },
                onRowSize = { size -> onRowSizeSelected(premium, supportedToast, settingsController, showLayoutSettings, size) },
                onToggleLogos = { onChannelLogosToggle(settingsController) },
                onToggleNumbers = { onChannelNumbersToggle(settingsController) },
                onToggleFavoriteButtons = { onFavoriteButtonsToggle(premium, supportedToast, settingsController, showChannelSettings) },
                onToggleReorderButtons = { onReorderButtonsToggle(premium, supportedToast, settingsController, showChannelSettings) },
                onPreviewMode = { mode -> onPreviewModeSelected(premium, supportedToast, settingsController, showPreviewSettings, mode) },
                onBack = {
                    if (showGuideSettings.value) {
                        // Back on the main page closes the sheet and refocuses the settings
                        // button.
                        closeSheetAndFocus(showGuideSettings, guideSettingsButtonRequester)
                    } else {
                        // Back on any other page returns to the main page.
                        showChannelSettings.value = false
                        showPreviewSettings.value = false
                        showLayoutSettings.value = false
                        showGuideSettings.value = true
                    }
                },
            )
        }
    }
}

/**
 * Returns a copy with [id] removed when present, or added when absent.
 */
internal fun Set<String>.toggle(id: String): Set<String> = if (id in this) this - id else this + id

/**
 * Shared preferences file and key for the tips flag.
 */
private const val LIVE_GUIDE_PREFERENCES = "macaw_live_guide"
private const val KEY_CATEGORY_TIPS_VISIBLE = "category_tips_visible"

/**
 * The tips box is shown until the user hides it.
 */
private fun categoryTipsVisible(context: Context): Boolean = context.applicationContext
    .getSharedPreferences(LIVE_GUIDE_PREFERENCES, Context.MODE_PRIVATE)
    .getBoolean(KEY_CATEGORY_TIPS_VISIBLE, true)

/**
 * apply writes the flag in the background.
 */
private fun saveCategoryTipsVisible(context: Context, visible: Boolean) {
    context.applicationContext
        .getSharedPreferences(LIVE_GUIDE_PREFERENCES, Context.MODE_PRIVATE)
        .edit()
        .putBoolean(KEY_CATEGORY_TIPS_VISIBLE, visible)
        .apply()
}

/**
 * Tips for the category column: browsing tips outside edit mode, the mode's own tips inside it.
 * In REORDER, [holding] tells whether a category is picked up.
 */
private fun categoryNavigationTips(editMode: CategoryEditMode?, holding: Boolean): List<CategoryNavigationTip> =
    when (editMode) {
        null -> listOf(
            CategoryNavigationTip("Press OK to browse content", R.drawable.ic_tip_ok),
            CategoryNavigationTip("Press Left for top navigation", R.drawable.ic_tip_left),
        )
        // In REORDER the tips depend on whether a category is held.
        CategoryEditMode.REORDER -> listOf(
            if (holding) {
                CategoryNavigationTip("Use Up/Down to move the category", R.drawable.ic_tip_move)
            } else {
                CategoryNavigationTip("Press OK to pick up a category", R.drawable.ic_tip_ok)
            },
            if (holding) {
                CategoryNavigationTip("Press OK to place it", R.drawable.ic_tip_ok)
            } else {
                CategoryNavigationTip("Press Back to save your changes", R.drawable.ic_tip_back)
            },
        )
        CategoryEditMode.HIDE -> listOf(
            CategoryNavigationTip("Press OK to hide or show a category", R.drawable.ic_tip_ok),
            CategoryNavigationTip("Press Back to save your changes", R.drawable.ic_tip_back),
        )
        CategoryEditMode.LOCK -> listOf(
            CategoryNavigationTip("Press OK to lock or unlock a category", R.drawable.ic_tip_ok),
            CategoryNavigationTip("Press Back to save your changes", R.drawable.ic_tip_back),
        )
    }

/**
 * Search field and tips box above the category list. Up and Left leave for the top bar, Down
 * enters the list, OK starts editing the search text and the keyboard's search action opens the
 * first match.
 */
@Composable
private fun CategoryPanelHeader(
    tips: List<CategoryNavigationTip>,
    searching: Boolean,
    headerFocus: FocusRequester,
    listFocus: FocusRequester,
    onExitLeft: () -> Unit,
    onBack: () -> Unit,
    onPlayFirstMatch: () -> Unit,
    autoFocusHeader: Boolean,
    searchTitle: String,
    onSearchQueryChange: (String) -> Unit,
) {
    // The field is read-only until OK starts editing.
    val searchEditing = remember { mutableStateOf(false) }
    // The local query is mirrored to the parent on every change.
    var query by remember { mutableStateOf("") }
    var focused by remember { mutableStateOf(false) }
    // The key handler is rebuilt only when its callbacks change, and runs before the field's own
    // key logic.
    val keyHandler = remember(onExitLeft, listFocus, headerFocus) {
        CategoryPanelHeaderKeyHandler(
            onUp = onExitLeft,
            onDown = { listFocus.tryRequestFocus() },
            actionVisible = false,
            settingsRequester = headerFocus,
            searchEditing = searchEditing,
        )
    }
    Column(modifier = Modifier.fillMaxWidth()) {
        BasicTextField(
            value = query,
            onValueChange = {
                query = it
                onSearchQueryChange(it)
            },
            readOnly = !searchEditing.value,
            singleLine = true,
            textStyle = TextStyle(color = MacawPaper, fontSize = 12.sp),
            cursorBrush = SolidColor(MacawAmber),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = {
                searchEditing.value = false
                onPlayFirstMatch()
            }),
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(headerFocus)
                .focusProperties { canFocus = autoFocusHeader }
                .onFocusChanged {
                    focused = it.isFocused
                    if (!it.isFocused) searchEditing.value = false
                }
                .onPreviewKeyEvent { event ->
                    when {
                        keyHandler(event) -> true
                        event.type != KeyEventType.KeyDown -> false
                        // Back first stops editing; the next Back calls onBack.
                        event.key == Key.Back && searchEditing.value -> {
                            searchEditing.value = false
                            true
                        }
                        event.key == Key.Back -> {
                            onBack()
                            true
                        }
                        // Left while not editing leaves for the top bar.
                        event.key == Key.DirectionLeft && !searchEditing.value -> {
                            onExitLeft()
                            true
                        }
                        else -> false
                    }
                }
                .testTag("guide_category_search")
                .clip(RoundedCornerShape(8.dp))
                .background(if (focused) MacawFocusSurface else MacawPanelStrong)
                .border(2.dp, if (focused) MacawFocusRing else Color.Transparent, RoundedCornerShape(8.dp))
                .padding(horizontal = 10.dp, vertical = 9.dp),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    if (query.isEmpty()) {
                        MacawText(
                            searchTitle,
                            color = if (focused) MacawFocusSurfaceContent else MacawMuted,
                            fontSize = 12.sp,
                            maxLines = 1,
                        )
                    }
                    inner()
                }
            },
        )
        // The tips give way to the results while a search is typed.
        if (!searching && tips.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(MacawPanelStrong)
                    .padding(8.dp)
                    .testTag("guide_category_tips"),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                MacawText("Tips:", color = MacawAmber, fontSize = 9.sp, fontWeight = FontWeight.Black)
                tips.forEach { tip ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Image(
                            painter = painterResource(tip.icon),
                            contentDescription = null,
                            modifier = Modifier.size(12.dp),
                            colorFilter = ColorFilter.tint(MacawAmber),
                        )
                        Spacer(Modifier.width(6.dp))
                        MacawText(tip.text, color = MacawMuted, fontSize = 9.sp, maxLines = 2)
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Groups the focusable rows of a list, so focus enters and leaves it only at its boundaries.
 */
@Composable
private fun BoundaryOnlyCategoryFocus(content: @Composable () -> Unit) {
    // focusGroup makes focus treat the list as one group.
    Box(modifier = Modifier.focusGroup()) {
        content()
    }
}

/**
 * The category rows, drawn by [CategoryItemContent]. Built-in categories can be neither moved,
 * hidden nor locked.
 */
@Composable
private fun CategoryPanel(
    visibleCategories: List<XtreamCategory>,
    counts: Map<String, Int>,
    selectedId: String?,
    editMode: CategoryEditMode?,
    heldCategoryId: String?,
    collapsed: Set<String>,
    hidden: Set<String>,
    locked: Set<String>,
    favoriteFolders: Set<String>,
    pinnedFavoriteFolderId: String?,
    favoriteStreamFolderIds: Set<String>,
    favoriteIds: Set<String>,
    hiddenChannelIds: Set<String>,
    recentChannels: List<XtreamChannel>,
    channels: List<XtreamChannel>,
    itemFocus: Map<String, FocusRequester>,
    listState: LazyListState,
    headerFocus: FocusRequester,
    onSelect: (String) -> Unit,
    onToggleCollapse: (Int) -> Unit,
    onToggleFavoriteFolder: (String) -> Unit,
    onToggleFavorite: (String) -> Unit,
    onConsumeCategory: (String) -> Unit,
    onStartSearch: (String) -> Unit,
    scope: CoroutineScope,
    onExitLeft: () -> Unit,
    onMoveCategories: (Int) -> Unit,
) {
    // The virtual heads can be neither moved, hidden nor locked.
    val movableCategoryIds = remember(visibleCategories) {
        visibleCategories.map { it.id }
            .filterNot { it == ALL_LIVE_CHANNELS || it == FAVORITE_LIVE_CHANNELS || it == RECENTLY_WATCHED_LIVE }
            .toSet()
    }
    // Categories that have at least one channel.
    val categoryIdsWithChannels = remember(counts) { counts.filterValues { it > 0 }.keys }
    val itemContent = CategoryItemContent(
        items = visibleCategories,
        channelCountByCategory = counts,
        selectedId = selectedId.orEmpty(),
        editMode = editMode,
        movableCategoryIds = movableCategoryIds,
        movingCategoryId = heldCategoryId,
        hiddenDraft = hidden,
        lockedDraft = locked,
        lockedCategoryIds = locked,
        hiddenCategoryIds = hidden,
        onToggleEdit = onSelect,
        unlockedCategoryId = null,
        onActivate = onSelect,
        focusRequesters = itemFocus,
        channels = channels,
        recentlyWatchedChannels = recentChannels,
        favoriteChannelIds = favoriteIds,
        categoryIdsWithChannels = categoryIdsWithChannels,
        onMoveToChannels = onConsumeCategory,
        onMoveToTopBar = { onExitLeft() },
        onMoveCategories = onMoveCategories,
        searchRequester = headerFocus,
        listState = listState,
        visibleCategories = visibleCategories,
        onMoveToCategory = { id -> itemFocus[id]?.tryRequestFocus() },
        scope = scope,
    )
    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize().testTag("guide_category_list"),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        items(
            count = visibleCategories.size,
            key = LiveCategoryIndexedKey({ _, category -> category.id }, visibleCategories),
            contentType = LiveCategoryIndexedContentType(visibleCategories),
        ) { index -> itemContent.Item(index) }
        // A no-match row is shown when the search finds nothing.
        if (visibleCategories.isEmpty()) {
            item(content = LiveGuideListItems.noMatchingCategoriesItem)
        }
    }
}

/**
 * The icon at the end of a category row: the mode's state while editing, a lock on a locked
 * category otherwise.
 */
@Composable
private fun CategoryEditIndicators(
    editMode: CategoryEditMode?,
    showMoveHandle: Boolean,
    locked: Boolean,
    hidden: Boolean,
    movingInReorder: Boolean,
    focused: Boolean,
) {
    // In LOCK mode the lock icon follows the hidden flag; with no edit mode only locked categories
    // get an icon.
    val icon = when (editMode) {
        CategoryEditMode.REORDER -> if (showMoveHandle) R.drawable.ic_category_reorder else R.drawable.ic_category_fixed
        CategoryEditMode.HIDE -> if (hidden) R.drawable.ic_category_eye_off else R.drawable.ic_category_eye
        CategoryEditMode.LOCK -> if (hidden) R.drawable.ic_category_lock else R.drawable.ic_category_unlock
        null -> if (locked) R.drawable.ic_category_lock else null
    } ?: return
    Spacer(Modifier.width(6.dp))
    Image(
        painter = painterResource(icon),
        contentDescription = null,
        modifier = Modifier.size(if (movingInReorder) 16.dp else 14.dp),
        colorFilter = ColorFilter.tint(if (focused) MacawFocusSurfaceContent else MacawAmber),
    )
}

/**
 * Where focus lands when it moves [delta] rows from [index] in a list of [size] rows. A target
 * that is fully visible is focused in place (no page start). Otherwise the list turns a page: down
 * to a page that starts at the target, up to a page that ends at it.
 */
internal fun pageFocusMove(listState: LazyListState, index: Int, delta: Int, size: Int): PageFocusMove {
    // An empty list never moves.
    if (size <= 0) return PageFocusMove(index, null)
    val target = (index + delta).coerceIn(0, size - 1)
    val layout = listState.layoutInfo
    val fullyVisible = layout.visibleItemsInfo.filter {
        it.offset >= layout.viewportStartOffset && it.offset + it.size <= layout.viewportEndOffset
    }
    if (target == index || fullyVisible.any { it.index == target }) return PageFocusMove(target, null)
    val pageSize = fullyVisible.size.coerceAtLeast(1)
    // Example: fully visible 5 to 10, six items. Index 10 with delta +1 targets 11 and pages to
    // 11; index 5 with delta -1 targets 4 and pages to max(4 - 6 + 1, 0) = 0.
    val pageStart = if (delta > 0) target else (target - pageSize + 1).coerceAtLeast(0)
    return PageFocusMove(target, pageStart)
}

/**
 * One hour label and its horizontal position as a share of the width.
 */
private data class GuideLabelTick(val label: String, val startRatio: Float)

/**
 * One clock label per hour of the visible window, placed at its share of the width.
 */
private fun buildGuideLabelTicks(startEpochSeconds: Long, hourCount: Int, cellWidthDp: Dp): List<GuideLabelTick> =
    (0 until hourCount.coerceAtLeast(0)).map { hour ->
        GuideLabelTick(
            label = formatClock(startEpochSeconds + hour * 3600L),
            startRatio = hour.toFloat() / hourCount,
        )
    }

/**
 * Focus target in row [targetIndex]: the program of the visible window closest to the anchor
 * time, or the channel cell when nothing airs in the window.
 */
internal fun targetForRow(
    channels: List<XtreamChannel>,
    programs: Map<Int, List<XtreamProgram>>,
    timelineStartSeconds: Long,
    timelineEndSeconds: Long,
    targetIndex: Int,
    anchorEpochSeconds: Long,
): GuideFocusTarget {
    // Same rule as the local targetForRow in LiveGuideRows.
    val channel = channels[targetIndex]
    val closest = visiblePrograms(programs[channel.id] ?: emptyList())
        .filter { it.overlaps(timelineStartSeconds, timelineEndSeconds) }
        .minByOrNull { it.distanceFrom(anchorEpochSeconds) }
        ?: return GuideFocusTarget.Channel(channel.id)
    return GuideFocusTarget.Program(GuideProgramKey(channel.id, closest.id))
}

/**
 * Moves focus one row in [direction] from [currentIndex] to the target that
 * [nextTargetForIndex] picks in that row. A visible target takes focus directly; otherwise the
 * list turns the page first and the target is handed to [onMoveToTarget].
 */
internal fun moveRowFocus(
    listState: LazyListState,
    channels: List<XtreamChannel>,
    channelFocusRequesters: Map<Int, FocusRequester>,
    favoriteFocusRequesters: Map<Int, FocusRequester>,
    reorderFocusRequesters: Map<Int, FocusRequester>,
    programFocusRequesters: Map<GuideProgramKey, FocusRequester>,
    onMoveToTarget: (GuideFocusTarget) -> Unit,
    scope: CoroutineScope,
    currentIndex: Int,
    direction: Int,
    nextTargetForIndex: (Int) -> GuideFocusTarget,
) {
    // An unchanged index means the row is at an edge.
    val move = pageFocusMove(listState, currentIndex, direction, channels.size)
    if (move.targetIndex == currentIndex) return
    val target = nextTargetForIndex(move.targetIndex)
    val requester = when (target) {
        is GuideFocusTarget.Channel -> channelFocusRequesters[target.id]
        is GuideFocusTarget.Favorite -> favoriteFocusRequesters[target.id]
        is GuideFocusTarget.Reorder -> reorderFocusRequesters[target.id]
        is GuideFocusTarget.Program -> programFocusRequesters[target.key]
        else -> null
    }
    // A visible target with an attached requester takes focus directly.
    if (move.pageStartIndex == null && requester != null && requester.tryRequestFocus()) return
    // Otherwise the list scrolls, one frame passes, and the target is handed on.
    scope.launch {
        move.pageStartIndex?.let { listState.scrollToItem(it) }
        withFrameNanos { }
        onMoveToTarget(target)
    }
}

/**
 * "1920×1080" once the player knows the video size; null before that.
 */
internal fun formatPlaybackResolution(videoSize: VideoSize): String? =
    if (videoSize.width <= 0 || videoSize.height <= 0) null else "${videoSize.width}×${videoSize.height}"

/**
 * Readers and writers of states used by helpers outside composition.
 */
internal fun readSelectedCategoryId(state: MutableState<String>): String = state.value

internal fun readUnlockedCategoryId(state: MutableState<String?>): String? = state.value

internal fun readPlayingChannel(state: MutableState<XtreamChannel?>): XtreamChannel? = state.value

internal fun writePlayingChannel(state: MutableState<XtreamChannel?>, value: XtreamChannel) { state.value = value }

internal fun writeFocusedChannel(state: MutableState<XtreamChannel?>, value: XtreamChannel) { state.value = value }

internal fun writeSelectedProgram(state: MutableState<XtreamProgram?>, value: XtreamProgram?) { state.value = value }

internal fun readReorderingChannelId(state: MutableState<Int?>): Int? = state.value

internal fun getSelectedChannelId(state: MutableState<Int?>): Int? = state.value

internal fun writeEpgPageStart(epgPageStartState: MutableState<Int>, value: Int) { epgPageStartState.value = value }

internal fun readFullEpgRefreshInProgress(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFullEpgRefreshInProgress(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun writeEpgStatus(state: MutableState<String>, value: String) { state.value = value }

internal fun writeReplaceEpgWindowOnNextRead(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readEpgCacheRevision(state: MutableState<Int>): Int = state.value

internal fun writeEpgCacheRevision(state: MutableState<Int>, value: Int) { state.value = value }

/**
 * Asks for the parental PIN. [onVerified] runs only when the entry equals [expectedPin]; a wrong
 * entry is cleared and the dialog stays open.
 */
@Composable
internal fun CategoryPinDialog(
    title: String,
    expectedPin: () -> String,
    onVerified: () -> Unit,
    onDismiss: () -> Unit,
) {
    var pin by remember { mutableStateOf("") }
    var wrongPin by remember { mutableStateOf(false) }
    val fieldRequester = remember { FocusRequester() }
    val verifyRequester = remember { FocusRequester() }
    // A wrong PIN clears the entry and shows the error.
    val verify = {
        if (pin == expectedPin()) {
            onVerified()
        } else {
            wrongPin = true
            pin = ""
        }
    }
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .width(360.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(MacawPanel)
                .padding(20.dp)
                .testTag("category_pin_dialog"),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            MacawText(title, color = MacawPaper, fontSize = 15.sp, fontWeight = FontWeight.Black)
            MacawText("Enter the four-digit parental PIN", color = MacawMuted, fontSize = 11.sp)
            // Digits only, at most four, masked; the keyboard's Done action verifies.
            BasicTextField(
                value = pin,
                onValueChange = { value ->
                    if (value.length <= 4 && value.all(Char::isDigit)) {
                        pin = value
                        wrongPin = false
                    }
                },
                singleLine = true,
                textStyle = TextStyle(color = MacawPaper, fontSize = 16.sp, letterSpacing = 6.sp),
                cursorBrush = SolidColor(MacawAmber),
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { verify() }),
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(fieldRequester)
                    .onPreviewKeyEvent(PinEntryFieldKeyHandler { verifyRequester.tryRequestFocus() })
                    .testTag("category_pin_field")
                    .clip(RoundedCornerShape(8.dp))
                    .background(MacawPanelStrong)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
            )
            if (wrongPin) {
                MacawText("Incorrect PIN.", color = MacawError, fontSize = 11.sp, modifier = Modifier.testTag("category_pin_error"))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                GuideButton("VERIFY", verify, Modifier.focusRequester(verifyRequester).testTag("category_pin_verify"))
                GuideButton("CANCEL", onDismiss, Modifier.testTag("category_pin_cancel"))
            }
        }
    }
    // Focuses the PIN field once it attaches.
    LaunchedEffect(Unit) {
        repeat(FOCUS_REQUEST_RETRIES) {
            withFrameNanos { }
            if (fieldRequester.tryRequestFocus()) return@LaunchedEffect
        }
    }
}

/**
 * Asks the user to confirm resetting all category settings.
 */
@Composable
private fun CategoryResetDialog(onReset: () -> Unit, onDismiss: () -> Unit) {
    val resetRequester = remember { FocusRequester() }
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .width(400.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(MacawPanel)
                .padding(20.dp)
                .testTag("category_reset_dialog"),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            MacawText("RESET ALL CATEGORY SETTINGS?", color = MacawPaper, fontSize = 15.sp, fontWeight = FontWeight.Black)
            MacawText("This will reset category order, visibility, and parental-control settings.", color = MacawMuted, fontSize = 11.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                GuideButton("RESET", onReset, Modifier.focusRequester(resetRequester))
                GuideButton("CANCEL", onDismiss)
            }
        }
    }
    // Focuses RESET once it attaches.
    LaunchedEffect(Unit) {
        repeat(FOCUS_REQUEST_RETRIES) {
            withFrameNanos { }
            if (resetRequester.tryRequestFocus()) return@LaunchedEffect
        }
    }
}

/**
 * One line of the guide settings sheet: icon, label with its description, and the current value.
 */
@Composable
private fun GuideSettingsRow(
    label: String,
    description: String?,
    icon: Int,
    value: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
) {
    var focused by remember { mutableStateOf(false) }
    // Background: focus first, then selection, then the plain panel.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .onFocusChanged { focused = it.isFocused }
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .background(if (focused) MacawFocusSurface else if (selected) MacawSelectionSurface else MacawPanelStrong)
            .border(2.dp, if (focused) MacawFocusRing else Color.Transparent, RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            colorFilter = ColorFilter.tint(if (focused) MacawFocusContent else MacawAmber),
        )
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            MacawText(label, color = if (focused) MacawFocusContent else MacawPaper, fontSize = 11.sp, fontWeight = FontWeight.Black)
            if (description != null) {
                MacawText(description, color = if (focused) MacawFocusContent else MacawMuted, fontSize = 9.sp, maxLines = 2)
            }
        }
        if (value != null) {
            Spacer(Modifier.width(8.dp))
            MacawText(value, color = if (focused) MacawFocusContent else MacawAmber, fontSize = 10.sp, fontWeight = FontWeight.Black)
        }
    }
}

/**
 * The LIVE GUIDE SETTINGS sheet: category options on the main page, and the channel information,
 * channel preview and guide layout pages. Back returns from a page to the main page.
 */
@Composable
private fun LiveGuideSettingsSheet(
    page: LiveGuideSettingsPage,
    settings: MacawAppSettings,
    tipsVisible: Boolean,
    onReorderCategories: () -> Unit,
    onHideCategories: () -> Unit,
    onLockCategories: () -> Unit,
    onToggleTips: () -> Unit,
    onResetCategories: () -> Unit,
    onOpenChannelInformation: () -> Unit,
    onOpenChannelPreview: () -> Unit,
    onOpenGuideLayout: () -> Unit,
    onToggleColorfulEpg: () -> Unit,
    onToggleTimeLine: () -> Unit,
    onTimelineWidth: (EpgTimelineWidth) -> Unit,
    onRowSize: (GuideRowSize) -> Unit,
    onToggleLogos: () -> Unit,
    onToggleNumbers: () -> Unit,
    onToggleFavoriteButtons: () -> Unit,
    onToggleReorderButtons: () -> Unit,
    onPreviewMode: (ChannelPreviewMode) -> Unit,
    onBack: () -> Unit,
) {
    // A new requester per page, so each page focuses its own first row.
    val firstRequester = remember(page) { FocusRequester() }
    // Formats a flag as ON or OFF.
    fun onOff(value: Boolean) = if (value) "ON" else "OFF"
    Dialog(onDismissRequest = onBack) {
        Column(
            modifier = Modifier
                .width(480.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(MacawPanel)
                .padding(18.dp)
                .testTag("live_guide_settings_${page.name.lowercase(Locale.ROOT)}"),
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            val title = when (page) {
                LiveGuideSettingsPage.MAIN -> "LIVE GUIDE SETTINGS"
                LiveGuideSettingsPage.CHANNEL_INFORMATION -> "CHANNEL INFORMATION"
                LiveGuideSettingsPage.CHANNEL_PREVIEW -> "CHANNEL PREVIEW"
                LiveGuideSettingsPage.GUIDE_LAYOUT -> "GUIDE LAYOUT"
            }
            MacawText(title, color = MacawPaper, fontSize = 15.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
            val first = Modifier.focusRequester(firstRequester)
            when (page) {
                LiveGuideSettingsPage.MAIN -> {
                    MacawText("CATEGORY OPTIONS", color = MacawAmber, fontSize = 9.sp, fontWeight = FontWeight.Black)
                    GuideSettingsRow("REORDER CATEGORIES", "Change the order of your categories.", R.drawable.ic_category_reorder, null, onReorderCategories, first.testTag("guide_settings_reorder_categories"))
                    GuideSettingsRow("HIDE CATEGORIES", "Choose which categories are visible.", R.drawable.ic_category_eye_off, null, onHideCategories, Modifier.testTag("guide_settings_hide_categories"))
                    GuideSettingsRow("PARENTAL LOCKS", "Lock categories using your PIN.", R.drawable.ic_category_lock, null, onLockCategories, Modifier.testTag("guide_settings_parental_locks"))
                    GuideSettingsRow(if (tipsVisible) "HIDE TIP BOX" else "SHOW TIP BOX", "Remove help messages from this screen.", R.drawable.ic_tip_ok, null, onToggleTips)
                    GuideSettingsRow("RESET", "Reset category settings", R.drawable.ic_category_reset, null, onResetCategories, Modifier.testTag("guide_settings_reset_categories"))
                    GuideSettingsRow("CHANNEL INFORMATION", "Choose which channel details and controls are visible.", R.drawable.ic_channel_information, null, onOpenChannelInformation)
                    GuideSettingsRow("CHANNEL PREVIEW", null, R.drawable.ic_live_epg, null, onOpenChannelPreview)
                    GuideSettingsRow("GUIDE LAYOUT", null, R.drawable.ic_guide_layout, null, onOpenGuideLayout)
                }
                LiveGuideSettingsPage.CHANNEL_INFORMATION -> {
                    GuideSettingsRow("SHOW CHANNEL LOGOS", "Display provider logos beside channel names.", R.drawable.ic_channel_logo, onOff(settings.showChannelLogos), onToggleLogos, first)
                    GuideSettingsRow("SHOW CHANNEL NUMBERS", "Display channel numbers before channel names.", R.drawable.ic_channel_number, onOff(settings.showChannelNumbers), onToggleNumbers)
                    GuideSettingsRow("SHOW FAVORITE BUTTONS", "Display the Favorite control in every channel row.", R.drawable.ic_channel_favorite, onOff(settings.showFavoriteButtons), onToggleFavoriteButtons)
                    GuideSettingsRow("SHOW REORDER BUTTONS", "Display the Reorder control in every channel row.", R.drawable.ic_category_reorder, onOff(settings.showReorderButtons), onToggleReorderButtons)
                }
                LiveGuideSettingsPage.CHANNEL_PREVIEW -> {
                    // The four preview modes; the active one is marked SELECTED.
                    listOf(
                        Triple(ChannelPreviewMode.ON_OK, "PLAY WHEN OK IS PRESSED", "Preview only after you select a channel."),
                        Triple(ChannelPreviewMode.AFTER_ONE_SECOND, "PLAY AFTER 1 SECOND", "Preview after focus remains on a channel for one second."),
                        Triple(ChannelPreviewMode.IMMEDIATELY, "PLAY IMMEDIATELY", "Preview as soon as a channel receives focus."),
                        Triple(ChannelPreviewMode.OFF, "OFF", "Disable the mini-player and open selected channels fullscreen."),
                    ).forEachIndexed { index, (mode, label, description) ->
                        GuideSettingsRow(
                            label, description, R.drawable.ic_live_epg,
                            if (settings.channelPreviewMode == mode) "SELECTED" else null,
                            { onPreviewMode(mode) },
                            if (index == 0) first else Modifier,
                            selected = settings.channelPreviewMode == mode,
                        )
                    }
                }
                LiveGuideSettingsPage.GUIDE_LAYOUT -> {
                    GuideSettingsRow("COLORFUL EPG", "Give each channel a consistent guide color.", R.drawable.ic_live_epg, onOff(settings.colorfulEpgEnabled), onToggleColorfulEpg, first)
                    GuideSettingsRow("CURRENT-TIME LINE", "Show where the current time is in the guide.", R.drawable.ic_current_time, onOff(settings.currentTimeLineEnabled), onToggleTimeLine)
                    MacawText("TIMELINE WIDTH", color = MacawAmber, fontSize = 9.sp, fontWeight = FontWeight.Black)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        listOf(EpgTimelineWidth.ONE_HOUR to "1 HOUR", EpgTimelineWidth.TWO_HOURS to "2 HOURS", EpgTimelineWidth.THREE_HOURS to "3 HOURS")
                            .forEach { (width, label) ->
                                GuideButton(label, { onTimelineWidth(width) }, selected = settings.epgTimelineWidth == width)
                            }
                    }
                    MacawText("GUIDE ROW SIZE", color = MacawAmber, fontSize = 9.sp, fontWeight = FontWeight.Black)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        listOf(GuideRowSize.COMPACT to "COMPACT", GuideRowSize.STANDARD to "STANDARD", GuideRowSize.LARGE to "LARGE")
                            .forEach { (size, label) ->
                                GuideButton(label, { onRowSize(size) }, selected = settings.guideRowSize == size)
                            }
                    }
                }
            }
            if (page != LiveGuideSettingsPage.MAIN) {
                MacawText("Press Back to return to Live Guide Settings.", color = MacawMuted, fontSize = 9.sp)
            }
        }
    }
    // Focuses the page's first row once it attaches.
    LaunchedEffect(page) {
        repeat(FOCUS_REQUEST_RETRIES) {
            withFrameNanos { }
            if (firstRequester.tryRequestFocus()) return@LaunchedEffect
        }
    }
}

/**
 * The result of the last category edit, shown above the category column for a few seconds.
 */
@Composable
private fun CategoryStatusMessage(message: String, onTimeout: () -> Unit) {
    // A new message restarts the 3.5 s timer.
    LaunchedEffect(message) {
        delay(FULLSCREEN_OVERLAY_TIMEOUT_MILLIS)
        onTimeout()
    }
    MacawText(
        message,
        modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp).testTag("guide_category_message"),
        color = MacawAmber,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * The programmes of a channel that are still to air (or all of them when none is), paired with
 * their position in that list.
 */
internal fun indexedPrograms(programs: Map<Int, List<XtreamProgram>>, channelId: Int): List<IndexedProgram> =
    visiblePrograms(programs[channelId] ?: emptyList()).mapIndexed { index, program -> IndexedProgram(index, program) }
