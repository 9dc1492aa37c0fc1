/*
 * Stores past search queries alongside search settings. These cover result previews, opening
 * results directly, enabled content types, whether history is saved, keyboard language, showing
 * locked or hidden content, and live search scope. Each setting has a getter paired with a setter.
 */
package com.elvimex.tv.data.library

interface SearchHistoryRepository {
    fun load(): List<String>
    fun record(query: String)
    fun clear()
    fun resultPreviewEnabled(): Boolean
    fun setResultPreviewEnabled(enabled: Boolean)
    fun openResultsDirectly(): Boolean
    fun setOpenResultsDirectly(enabled: Boolean)
    fun enabledContentTypes(): SearchContentTypes
    fun setEnabledContentTypes(types: SearchContentTypes)
    fun saveSearchHistory(): Boolean
    fun setSaveSearchHistory(enabled: Boolean)
    fun keyboardLanguagePreference(): SearchKeyboardPreference
    fun setKeyboardLanguagePreference(preference: SearchKeyboardPreference)
    /**
     * Kept apart from the chosen preference, which may be REMEMBER_LAST_USED.
     */
    fun lastUsedKeyboardLanguage(): SearchKeyboardPreference
    fun setLastUsedKeyboardLanguage(language: SearchKeyboardPreference)
    fun showLockedContentInSearch(): Boolean
    fun setShowLockedContentInSearch(enabled: Boolean)
    fun showHiddenCategoriesInSearch(): Boolean
    fun setShowHiddenCategoriesInSearch(enabled: Boolean)
    fun liveSearchScope(): LiveSearchScope
    fun setLiveSearchScope(scope: LiveSearchScope)
}
