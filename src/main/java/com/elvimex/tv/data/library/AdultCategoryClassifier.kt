/*
 * Decides whether a category title names adult content. isAdult normalizes the name once, then
 * tries Arabic substring markers, whole Latin tokens, and a standalone 18+ or +18 pattern, in that
 * order.
 */
package com.elvimex.tv.data.library

import java.text.Normalizer
import java.util.Locale

object AdultCategoryClassifier {
    fun isAdult(categoryName: String): Boolean {
        if (categoryName.isBlank()) return false

        // Strip diacritics, lowercase and fold Arabic alef variants to plain alef.
        val normalized = categoryName
            .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
            .replace(Regex("\\p{M}+"), "")
            .lowercase(Locale.ROOT)
            .replace('إ', 'ا')
            .replace('أ', 'ا')
            .replace('آ', 'ا')

        // Arabic markers match as substrings, so a marker with a prefix or suffix attached still
        // counts.
        if (arabicAdultMarkers.any(normalized::contains)) return true

        // Splitting keeps letters, digits, + and #, so "18+" survives as a token. "Adult Movies"
        // yields adult and movies and matches, but "adulthood" does not.
        return normalized
            .split(Regex("[^\\p{L}\\p{N}+#]+"))
            .filter(String::isNotBlank)
            .any(latinAdultTokens::contains) ||
            Regex("(^|[^0-9])18\\s*\\+($|[^0-9])").containsMatchIn(normalized) ||
            Regex("(^|[^0-9])\\+\\s*18($|[^0-9])").containsMatchIn(normalized)
    }

    private val latinAdultTokens = setOf(
        "18+",
        "+18",
        "18plus",
        "adult",
        "adults",
        "adulte",
        "adultes",
        "adulto",
        "adultos",
        "erotic",
        "erotica",
        "erotique",
        "erotico",
        "xxx",
        "nsfw",
        "porn",
        "porno",
        "pornography",
        "pornographie",
        "pornografia",
        "sex",
        "sexual",
    )

    private val arabicAdultMarkers = listOf(
        "للكبار",
        "للبالغين",
        "اباحي",
        "اباحية",
        "جنسي",
        "جنسية",
    )
}
