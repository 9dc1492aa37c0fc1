package com.elvimex.tv.ui.xtream

import android.view.KeyEvent
import androidx.compose.ui.graphics.Color

// Constants and colour palettes used by the live TV guide screen: cache and paging sizes,
// timing values, focus retry counts, the EPG colour lists and the key codes that confirm playback.

private const val ALL_LIVE_CHANNELS = "__all_live__"

private const val FAVORITE_LIVE_CHANNELS = "__favorite_live__"

private const val RECENTLY_WATCHED_LIVE = "__recently_watched_live__"

private const val EPG_FALLBACK_BATCH_SIZE = 6

private const val EPG_CACHE_PAGE_SIZE = 24

private const val EPG_WINDOW_STEP_SECONDS = 60L * 60L

/**
 * Derived from the seconds value so the two units cannot drift apart: 3,600 s × 1,000 = 3,600,000
 * ms.
 */
private const val EPG_WINDOW_STEP_MILLIS = EPG_WINDOW_STEP_SECONDS * 1000L

/**
 * 30 × 60 × 1,000 = 1,800,000 ms, which is half of one window step.
 */
private const val EPG_TIMELINE_ANCHOR_MILLIS = 30L * 60L * 1000L

private const val PREVIEW_FOCUS_DEBOUNCE_MS = 75L

private const val FULL_XMLTV_CHANNEL_LIMIT = 5_000

private const val EPG_MEMORY_CHANNEL_LIMIT = 240

private const val EPG_PRIORITY_CHANNEL_COUNT = 24

private const val EPG_EXPERIENCE_LOG_TAG = "MacawEpgExperience"

private const val FOCUS_REQUEST_RETRIES = 8

private const val FULLSCREEN_OVERLAY_TIMEOUT_MILLIS = 3_500L

private const val REORDER_FOCUS_LOCK_FRAMES = 24

private const val FULLSCREEN_OVERLAY_WIDTH_FRACTION = 0.94f

private const val FULLSCREEN_RETURN_FOCUS_RETRIES = 36

internal val LIVE_PLAYBACK_CONFIRM_KEY_CODES = setOf(
    KeyEvent.KEYCODE_DPAD_CENTER,
    KeyEvent.KEYCODE_ENTER,
    KeyEvent.KEYCODE_NUMPAD_ENTER
)

/**
 * Eight entries, the same count and hue order as COLORFUL_EPG_LIGHT.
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
 */
private val COLORFUL_EPG_DARK_BORDER = Color(0x9907131B)

private val COLORFUL_EPG_LIGHT_BORDER = Color(0x9951687A)
