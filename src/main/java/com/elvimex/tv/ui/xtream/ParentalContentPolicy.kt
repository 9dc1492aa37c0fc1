/*
 * Applies parental locks when deciding whether a category's content can be shown and when
 * filtering category lists.
 */
package com.elvimex.tv.ui.xtream

/**
 * A locked category opens only while it is both selected and the unlocked one.
 */
internal fun canAccessCategoryContent(
    categoryId: String,
    selectedCategoryId: String,
    lockedCategoryIds: Set<String>,
    unlockedCategoryId: String?
): Boolean = categoryId !in lockedCategoryIds ||
    (selectedCategoryId == categoryId && unlockedCategoryId == categoryId)

internal fun <T> List<T>.withoutLockedCategories(
    lockedCategoryIds: Set<String>,
    categoryId: (T) -> String
): List<T> = if (lockedCategoryIds.isEmpty()) this else filterNot { categoryId(it) in lockedCategoryIds }
