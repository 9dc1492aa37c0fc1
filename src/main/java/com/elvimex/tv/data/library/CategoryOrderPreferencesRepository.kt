/*
 * Contract for per-profile, per-section storage of category order, hidden and locked sets, and a
 * parental PIN. Only order, save and parentalPin's default matter for implementers: other members
 * default to empty sets, no-op writes, and PIN 0000. Order is given the current ids alongside the
 * profile and section.
 */
package com.elvimex.tv.data.library

import com.elvimex.tv.data.xtream.XtreamCategory

interface CategoryOrderPreferencesRepository {
    fun order(
        profileId: String,
        section: CategoryOrderSection,
        currentIds: List<String>,
    ): List<String>

    fun save(
        profileId: String,
        section: CategoryOrderSection,
        orderedIds: List<String>,
    )

    fun hiddenIds(
        profileId: String,
        section: CategoryOrderSection,
    ): Set<String> = emptySet()

    fun lockedIds(
        profileId: String,
        section: CategoryOrderSection,
    ): Set<String> = emptySet()

    /**
     * By default this ignores the category list and returns the saved locked ids unchanged.
     */
    fun lockedIdsWithAdultDefaults(
        profileId: String,
        section: CategoryOrderSection,
        categories: List<XtreamCategory>,
    ): Set<String> = lockedIds(profileId, section)

    fun saveHidden(
        profileId: String,
        section: CategoryOrderSection,
        categoryIds: Set<String>,
    ) = Unit

    fun saveLocked(
        profileId: String,
        section: CategoryOrderSection,
        categoryIds: Set<String>,
    ) = Unit

    fun parentalPin(profileId: String): String = DEFAULT_PARENTAL_PIN

    fun saveParentalPin(
        profileId: String,
        pin: String,
    ) = Unit

    fun reset(
        profileId: String,
        section: CategoryOrderSection,
    ) = Unit

    companion object {
        const val DEFAULT_PARENTAL_PIN = "0000"
    }
}
