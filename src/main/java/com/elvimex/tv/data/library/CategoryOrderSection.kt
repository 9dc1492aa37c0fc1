/*
 * Library sections with separate category orders, each with a lowercase storage key.
 */
package com.elvimex.tv.data.library

enum class CategoryOrderSection(
    val storageName: String,
) {
    LIVE("live"),
    MOVIES("movies"),
    SERIES("series"),
}
