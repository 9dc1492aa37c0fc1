/*
 * Saves and restores each profile's catalog view and sort choice per section, defaulting to
 * posters and provider order when nothing valid is stored.
 */
package com.elvimex.tv.ui.xtream

import android.content.Context
import androidx.core.content.edit

class CatalogBrowsePreferences(
    context: Context,
    profileId: String,
    section: String,
) {
    private val preferences = context.getSharedPreferences("catalog_browse", Context.MODE_PRIVATE)
    private val prefix = "$profileId.$section"

    /**
     * Stored names are matched against enum entries, so a missing or unmatched name falls back to
     * POSTERS instead of throwing.
     */
    fun view(): CatalogView =
        preferences.getString("$prefix.view", null)
            ?.let { name -> CatalogView.entries.firstOrNull { it.name == name } }
            ?: CatalogView.POSTERS

    fun sort(): CatalogSort =
        preferences.getString("$prefix.sort", null)
            ?.let { name -> CatalogSort.entries.firstOrNull { it.name == name } }
            ?: CatalogSort.PROVIDER

    fun saveView(view: CatalogView) {
        preferences.edit {
            putString("$prefix.view", view.name)
        }
    }

    fun saveSort(sort: CatalogSort) {
        preferences.edit {
            putString("$prefix.sort", sort.name)
        }
    }
}
