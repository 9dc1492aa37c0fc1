/*
 * Persists MacawAppSettings in a private SharedPreferences file, with one key per field. load
 * rebuilds a full settings value: enum fields are read from stored strings through each type's
 * fromStorage, and Booleans fall back to values equal to the data class defaults. save writes
 * every field back in one edit. Enum fields round-trip through storageValue and fromStorage, so
 * those two must stay inverse for a saved choice to survive a restart.
 */
package com.elvimex.tv.ui.theme

import android.content.Context
import android.content.SharedPreferences

class MacawAppSettingsRepository(context: Context) {
    /**
     * This is built from the application context, so an Activity passed in is not retained by the
     * repository.
     */
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences("macaw_app_settings", Context.MODE_PRIVATE)

    /**
     * An absent string key yields null and leaves the fallback to fromStorage; for example, a
     * first launch with no file reads showChannelNumbers as false and the other Booleans as true.
     */
    fun load(): MacawAppSettings =
        MacawAppSettings(
            language = MacawLanguage.fromStorage(preferences.getString(KEY_LANGUAGE, null)),
            theme = MacawThemeChoice.fromStorage(preferences.getString(KEY_THEME, null)),
            colorfulEpgEnabled = preferences.getBoolean(KEY_COLORFUL_EPG, true),
            currentTimeLineEnabled = preferences.getBoolean(KEY_CURRENT_TIME_LINE, true),
            epgTimelineWidth = EpgTimelineWidth.fromStorage(
                preferences.getString(KEY_EPG_TIMELINE_WIDTH, null),
            ),
            guideRowSize = GuideRowSize.fromStorage(
                preferences.getString(KEY_GUIDE_ROW_SIZE, null),
            ),
            showChannelLogos = preferences.getBoolean(KEY_SHOW_CHANNEL_LOGOS, true),
            showChannelNumbers = preferences.getBoolean(KEY_SHOW_CHANNEL_NUMBERS, false),
            showFavoriteButtons = preferences.getBoolean(KEY_SHOW_FAVORITE_BUTTONS, true),
            showReorderButtons = preferences.getBoolean(KEY_SHOW_REORDER_BUTTONS, true),
            channelPreviewMode = ChannelPreviewMode.fromStorage(
                preferences.getString(KEY_CHANNEL_PREVIEW_MODE, null),
            ),
        )

    fun save(settings: MacawAppSettings) {
        // All fields go into one editor, so a single apply updates the in-memory values at once
        // and writes to disk in the background.
        preferences.edit()
            .putString(KEY_LANGUAGE, settings.language.storageValue)
            .putString(KEY_THEME, settings.theme.storageValue)
            .putBoolean(KEY_COLORFUL_EPG, settings.colorfulEpgEnabled)
            .putBoolean(KEY_CURRENT_TIME_LINE, settings.currentTimeLineEnabled)
            .putString(KEY_EPG_TIMELINE_WIDTH, settings.epgTimelineWidth.storageValue)
            .putString(KEY_GUIDE_ROW_SIZE, settings.guideRowSize.storageValue)
            .putBoolean(KEY_SHOW_CHANNEL_LOGOS, settings.showChannelLogos)
            .putBoolean(KEY_SHOW_CHANNEL_NUMBERS, settings.showChannelNumbers)
            .putBoolean(KEY_SHOW_FAVORITE_BUTTONS, settings.showFavoriteButtons)
            .putBoolean(KEY_SHOW_REORDER_BUTTONS, settings.showReorderButtons)
            .putString(KEY_CHANNEL_PREVIEW_MODE, settings.channelPreviewMode.storageValue)
            .apply()
    }

    /**
     * Renaming a key orphans the value stored under the old name, so load falls back to the
     * default for that field.
     */
    private companion object {
        const val KEY_LANGUAGE = "language"
        const val KEY_THEME = "theme"
        const val KEY_COLORFUL_EPG = "colorful_epg_enabled"
        const val KEY_CURRENT_TIME_LINE = "current_time_line_enabled"
        const val KEY_EPG_TIMELINE_WIDTH = "epg_timeline_width"
        const val KEY_GUIDE_ROW_SIZE = "guide_row_size"
        const val KEY_SHOW_CHANNEL_LOGOS = "show_channel_logos"
        const val KEY_SHOW_CHANNEL_NUMBERS = "show_channel_numbers"
        const val KEY_SHOW_FAVORITE_BUTTONS = "show_favorite_buttons"
        const val KEY_SHOW_REORDER_BUTTONS = "show_reorder_buttons"
        const val KEY_CHANNEL_PREVIEW_MODE = "channel_preview_mode"
    }
}
