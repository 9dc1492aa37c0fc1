package com.elvimex.tv.ui.xtream

internal class SeriesCategoryType<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Reading the item keeps the index check; no content type is used.
        items[i]
        // Returning null gives every item the same default content type.
        return null
    }
}
