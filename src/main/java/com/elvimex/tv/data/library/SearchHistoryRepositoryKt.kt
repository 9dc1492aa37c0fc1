/*
 * Pure helpers for search history. One merges a new query into the list, one parses a stored JSON
 * array, and one maps a stored name to a keyboard preference.
 */
package com.elvimex.tv.data.library

import org.json.JSONArray

const val SEARCH_HISTORY_LIMIT = 8

fun updateSearchHistory(
    current: List<String>,
    query: String,
    limit: Int = SEARCH_HISTORY_LIMIT,
): List<String> {
    // Collapses whitespace runs, so "  foo   bar " becomes "foo bar".
    val cleaned = query.trim().replace(Regex("\\s+"), " ")
    // A blank query leaves history unchanged apart from trimming it to limit.
    if (cleaned.isEmpty()) return current.take(limit)
    return buildList {
        add(cleaned)
        // Drops case-insensitive copies so the query appears once, at the front; "Foo" with
        // ["foo","bar"] gives ["Foo","bar"].
        current.forEach { entry ->
            if (!entry.equals(cleaned, ignoreCase = true)) add(entry)
        }
    }.take(limit)
}

fun decodeSearchHistory(encoded: String?): List<String> {
    if (encoded.isNullOrBlank()) return emptyList()
    // Malformed JSON yields an empty list instead of throwing.
    return runCatching {
        val array = JSONArray(encoded)
        (0 until array.length())
            .mapNotNull { index -> array.optString(index).trim().takeIf { it.isNotEmpty() } }
            .distinctBy { it.lowercase() }
            .take(SEARCH_HISTORY_LIMIT)
    }.getOrDefault(emptyList())
}

/**
 * Null or unknown names fall back to default instead of throwing from valueOf.
 */
internal fun toKeyboardPreference(value: String?, default: SearchKeyboardPreference): SearchKeyboardPreference =
    value?.let { runCatching { SearchKeyboardPreference.valueOf(it) }.getOrNull() } ?: default
