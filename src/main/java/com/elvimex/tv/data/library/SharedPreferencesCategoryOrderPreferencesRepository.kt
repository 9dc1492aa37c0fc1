/*
 * Persists per-profile, per-section category preferences in one private SharedPreferences file:
 * display order, hidden and locked id sets, a record of categories already checked for adult
 * content, and a per-profile parental PIN. Every value except the PIN is stored as a JSON array
 * string under a key built from the section's storageName and the profile id, and read back
 * through decode. The order method merges the stored order with the live category ids, and
 * lockedIdsWithAdultDefaults grows the locked set for categories not seen before. The reset method
 * clears the four section keys but leaves the PIN.
 */
package com.elvimex.tv.data.library

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

import com.elvimex.tv.data.xtream.XtreamCategory

import org.json.JSONArray

class SharedPreferencesCategoryOrderPreferencesRepository(
    context: Context,
) : CategoryOrderPreferencesRepository {

    private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )

    override fun order(
        profileId: String,
        section: CategoryOrderSection,
        currentIds: List<String>,
    ): List<String> {
        // Stored ids missing from currentIds are dropped, then ids not yet stored are appended in
        // their current order; for example, stored [c, a, x] with current [a, b, c] gives [c, a] +
        // [b] = [c, a, b].
        val unique = currentIds.distinct()
        val knownIds = unique.toSet()
        val stored = decode(preferences.getString(storageKey(profileId, section), null))
            .filter(knownIds::contains)
        val storedSet = stored.toSet()
        return (stored + unique.filterNot(storedSet::contains)).distinct()
    }

    override fun save(profileId: String, section: CategoryOrderSection, orderedIds: List<String>) {
        preferences.edit {
            // Duplicates are removed before writing, keeping the first position of each id.
            putString(storageKey(profileId, section), JSONArray(orderedIds.distinct()).toString())
        }
    }

    override fun hiddenIds(profileId: String, section: CategoryOrderSection): Set<String> =
        decode(preferences.getString(hiddenKey(profileId, section), null)).toSet()

    override fun saveHidden(profileId: String, section: CategoryOrderSection, categoryIds: Set<String>) {
        preferences.edit {
            // Sorting makes the same set always serialize to the same string.
            putString(hiddenKey(profileId, section), JSONArray(categoryIds.sorted()).toString())
        }
    }

    override fun lockedIds(profileId: String, section: CategoryOrderSection): Set<String> = decode(preferences.getString(lockedKey(profileId, section), null)).toSet()

    override fun saveLocked(profileId: String, section: CategoryOrderSection, categoryIds: Set<String>) {
        preferences.edit {
            putString(lockedKey(profileId, section), JSONArray(categoryIds.sorted()).toString())
        }
    }

    override fun lockedIdsWithAdultDefaults(
        profileId: String,
        section: CategoryOrderSection,
        categories: List<XtreamCategory>,
    ): Set<String> {
        val uniqueCategories = categories.distinctBy { it.id }
        val reviewedIds = decode(preferences.getString(adultReviewedKey(profileId, section), null)).toSet()
        // A category is new only if its id has never been recorded as reviewed, so renaming a
        // reviewed category does not lock it again.
        val newCategories = uniqueCategories.filterNot { it.id in reviewedIds }
        val storedLocked = lockedIds(profileId, section)
        val newlyAdultLocked = newCategories
            .filter { AdultCategoryClassifier.isAdult(it.name) }
            .map { it.id }
            .toSet()
        // Ids are only ever added here, so a category the user unlocked stays unlocked.
        val nextLocked = storedLocked + newlyAdultLocked
        // Every category seen now is marked as reviewed, so the adult lock default
        // is applied only once per category and later manual unlocks are kept.
        val nextReviewed = reviewedIds + uniqueCategories.map { it.id }

        // Nothing is written when every category was already reviewed.
        if (newCategories.isNotEmpty() || nextLocked != storedLocked) {
            preferences.edit {
                putString(lockedKey(profileId, section), JSONArray(nextLocked.sorted()).toString())
                putString(adultReviewedKey(profileId, section), JSONArray(nextReviewed.sorted()).toString())
            }
        }
        return nextLocked
    }

    /**
     * A missing value, or one that is not exactly four digits, falls back to the default PIN.
     */
    override fun parentalPin(profileId: String): String = preferences
        .getString(pinKey(profileId), CategoryOrderPreferencesRepository.DEFAULT_PARENTAL_PIN)
        ?.takeIf(FOUR_DIGIT_PIN::matches)
        ?: CategoryOrderPreferencesRepository.DEFAULT_PARENTAL_PIN

    override fun saveParentalPin(profileId: String, pin: String) {
        // The call throws IllegalArgumentException before anything is written, so an invalid PIN
        // never reaches storage.
        require(FOUR_DIGIT_PIN.matches(pin)) { "Parental PIN must contain exactly four digits" }
        preferences.edit {
            putString(pinKey(profileId), pin)
        }
    }

    override fun reset(profileId: String, section: CategoryOrderSection) {
        preferences.edit {
            remove(storageKey(profileId, section))
            remove(hiddenKey(profileId, section))
            remove(lockedKey(profileId, section))
            remove(adultReviewedKey(profileId, section))
        }
    }

    /**
     * The order key has no prefix, while the hidden, locked and reviewed keys each start with
     * their own name.
     */
    private fun storageKey(profileId: String, section: CategoryOrderSection): String = "${section.storageName}.$profileId"
    private fun hiddenKey(profileId: String, section: CategoryOrderSection): String = "hidden.${section.storageName}.$profileId"
    private fun lockedKey(profileId: String, section: CategoryOrderSection): String = "locked.${section.storageName}.$profileId"
    private fun adultReviewedKey(profileId: String, section: CategoryOrderSection): String = "adult_reviewed.${section.storageName}.$profileId"
    private fun pinKey(profileId: String): String = "pin.$profileId"

    private fun decode(value: String?): List<String> {
        // Null, empty or whitespace-only input yields an empty list without attempting to parse.
        if (value.isNullOrBlank()) {
            return emptyList()
        }
        return runCatching {
            val array = JSONArray(value)
            // Blank entries are skipped, and any parse failure is turned into an empty list by
            // runCatching instead of an exception.
            List(array.length()) { index -> array.optString(index).takeIf(String::isNotBlank) }
                .filterNotNull()
        }.getOrDefault(emptyList())
    }

    private companion object {
        const val PREFERENCES_NAME = "macaw_category_order"
        /**
         * Regex.matches needs the whole string to match, so "12345" and "12a4" are rejected.
         */
        val FOUR_DIGIT_PIN = Regex("\\d{4}")
    }
}
