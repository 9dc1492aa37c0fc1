/*
 * Stores search history and search settings in a single SharedPreferences file. This class keeps
 * no cached state: each getter reads its key with a fallback default, and each setter writes its
 * key or group of keys with an asynchronous apply. record checks the save-history switch, merges
 * the query into the stored list through updateSearchHistory and writes the result back as a JSON
 * array string. Turning the switch off removes the stored queries in the same edit. Enum settings
 * are saved by their constant name.
 */
package com.elvimex.tv.data.library

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import org.json.JSONArray

class SharedPreferencesSearchHistoryRepository(
    context: Context,
) : SearchHistoryRepository {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    override fun load(): List<String> = decodeSearchHistory(preferences.getString(KEY_HISTORY, null))

    override fun record(query: String) {
        // When saving is disabled, the query is dropped without touching storage.
        if (!saveSearchHistory()) return
        // The current list is reread from preferences on every call, not kept in memory.
        val next = updateSearchHistory(load(), query)
        preferences.edit().putString(KEY_HISTORY, JSONArray(next).toString()).apply()
    }

    override fun clear() {
        preferences.edit().remove(KEY_HISTORY).apply()
    }

    override fun saveSearchHistory(): Boolean = preferences.getBoolean(KEY_SAVE_SEARCH_HISTORY, true)

    override fun setSaveSearchHistory(enabled: Boolean) {
        // The core-ktx edit block puts both changes into one editor, so the flag and the history
        // removal are applied together.
        preferences.edit {
            putBoolean(KEY_SAVE_SEARCH_HISTORY, enabled)
            if (!enabled) remove(KEY_HISTORY)
        }
    }

    /**
     * When nothing is stored, the keyboard preference defaults to REMEMBER_LAST_USED.
     */
    override fun keyboardLanguagePreference(): SearchKeyboardPreference = toKeyboardPreference(
        preferences.getString(KEY_KEYBOARD_LANGUAGE, null),
        SearchKeyboardPreference.REMEMBER_LAST_USED,
    )

    override fun setKeyboardLanguagePreference(preference: SearchKeyboardPreference) {
        preferences.edit().putString(KEY_KEYBOARD_LANGUAGE, preference.name).apply()
    }

    /**
     * With nothing stored this falls back to ENGLISH. A stored REMEMBER_LAST_USED is not a
     * concrete language, so it is also mapped to ENGLISH below.
     */
    override fun lastUsedKeyboardLanguage(): SearchKeyboardPreference = toKeyboardPreference(
        preferences.getString(KEY_LAST_KEYBOARD_LANGUAGE, null),
        SearchKeyboardPreference.ENGLISH,
    ).let { last ->
        if (last == SearchKeyboardPreference.REMEMBER_LAST_USED) {
            SearchKeyboardPreference.ENGLISH
        } else {
            last
        }
    }

    override fun setLastUsedKeyboardLanguage(language: SearchKeyboardPreference) {
        // Ignoring REMEMBER_LAST_USED keeps this key holding only a concrete language.
        if (language == SearchKeyboardPreference.REMEMBER_LAST_USED) return
        preferences.edit().putString(KEY_LAST_KEYBOARD_LANGUAGE, language.name).apply()
    }

    override fun liveSearchScope(): LiveSearchScope = preferences
        .getString(KEY_LIVE_SEARCH_SCOPE, null)
        ?.let { stored -> runCatching { LiveSearchScope.valueOf(stored) }.getOrNull() }
        ?: LiveSearchScope.CHANNEL_NAMES_ONLY

    override fun setLiveSearchScope(scope: LiveSearchScope) {
        preferences.edit().putString(KEY_LIVE_SEARCH_SCOPE, scope.name).apply()
    }

    /**
     * Showing hidden categories, showing locked content and opening results directly default to
     * off, while saving history and result preview default to on.
     */
    override fun showHiddenCategoriesInSearch(): Boolean = preferences.getBoolean(KEY_SHOW_HIDDEN_CATEGORIES, false)

    override fun setShowHiddenCategoriesInSearch(enabled: Boolean) {
        preferences.edit().putBoolean(KEY_SHOW_HIDDEN_CATEGORIES, enabled).apply()
    }

    override fun showLockedContentInSearch(): Boolean = preferences.getBoolean(KEY_SHOW_LOCKED_CONTENT, false)

    override fun setShowLockedContentInSearch(enabled: Boolean) {
        preferences.edit().putBoolean(KEY_SHOW_LOCKED_CONTENT, enabled).apply()
    }

    override fun openResultsDirectly(): Boolean = preferences.getBoolean(KEY_OPEN_RESULTS_DIRECTLY, false)

    override fun setOpenResultsDirectly(enabled: Boolean) {
        preferences.edit().putBoolean(KEY_OPEN_RESULTS_DIRECTLY, enabled).apply()
    }

    override fun resultPreviewEnabled(): Boolean = preferences.getBoolean(KEY_RESULT_PREVIEW_ENABLED, true)

    override fun setResultPreviewEnabled(enabled: Boolean) {
        preferences.edit().putBoolean(KEY_RESULT_PREVIEW_ENABLED, enabled).apply()
    }

    override fun enabledContentTypes(): SearchContentTypes {
        val stored =
            SearchContentTypes(
                live = preferences.getBoolean(KEY_SEARCH_LIVE, true),
                movies = preferences.getBoolean(KEY_SEARCH_MOVIES, true),
                series = preferences.getBoolean(KEY_SEARCH_SERIES, true),
            )
        // If all three stored flags are false, enabledCount is 0 and the default
        // SearchContentTypes() is returned instead of an empty selection.
        return stored.takeIf { it.enabledCount > 0 }
            ?: SearchContentTypes()
    }

    override fun setEnabledContentTypes(types: SearchContentTypes) {
        // A selection with nothing enabled is ignored, so the previously stored flags stay in
        // place.
        if (types.enabledCount == 0) return
        // The three flags are written in one editor so they are applied together.
        preferences.edit {
            putBoolean(KEY_SEARCH_LIVE, types.live)
            putBoolean(KEY_SEARCH_MOVIES, types.movies)
            putBoolean(KEY_SEARCH_SERIES, types.series)
        }
    }

    private companion object {
        const val PREFERENCES_NAME = "macaw_search_history"
        const val KEY_HISTORY = "queries"
        const val KEY_SAVE_SEARCH_HISTORY = "save_search_history"
        const val KEY_KEYBOARD_LANGUAGE = "keyboard_language"
        const val KEY_LAST_KEYBOARD_LANGUAGE = "last_keyboard_language"
        const val KEY_LIVE_SEARCH_SCOPE = "live_search_scope"
        const val KEY_SHOW_HIDDEN_CATEGORIES = "show_hidden_categories"
        const val KEY_SHOW_LOCKED_CONTENT = "show_locked_content"
        const val KEY_OPEN_RESULTS_DIRECTLY = "open_results_directly"
        const val KEY_RESULT_PREVIEW_ENABLED = "result_preview_enabled"
        const val KEY_SEARCH_LIVE = "search_live"
        const val KEY_SEARCH_MOVIES = "search_movies"
        const val KEY_SEARCH_SERIES = "search_series"
    }
}
