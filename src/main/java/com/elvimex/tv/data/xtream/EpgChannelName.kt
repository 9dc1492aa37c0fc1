/*
 * Reduces a channel's display name to a comparison key plus at most one country code, or null when
 * nothing usable is left or the name points at conflicting countries. parse folds case and
 * accents, turns flag emoji into country codes, drops quality tags and stray punctuation, then
 * peels country prefixes and suffixes off repeatedly. countryAliases feeds both the flag check and
 * the affix patterns, so it is built before them.
 */
package com.elvimex.tv.data.xtream

import java.text.Normalizer
import java.util.Locale

internal data class EpgChannelName(
    val base: String,
    val country: String?,
) {
    companion object {
        private val marks = Regex("""\p{M}+""")
        private val decoration = Regex("""[^\p{L}\p{N}&+\-–—:|\[\](){}]+""")

        /**
         * Maps lowercase alpha-2 codes, alpha-3 codes and accent-free English country names to the
         * upper-case alpha-2 code, so "deu" and "germany" both give "DE".
         */
        private val countryAliases: Map<String, String> = buildMap {
            Locale.getISOCountries().forEach { code ->
                val locale = Locale.Builder().setRegion(code).build()
                put(code.lowercase(Locale.ROOT), code)
                put(locale.isO3Country.lowercase(Locale.ROOT), code)
                put(
                    Normalizer.normalize(locale.getDisplayCountry(Locale.ENGLISH), Normalizer.Form.NFKD)
                        .lowercase(Locale.ROOT)
                        .replace(marks, "")
                        .replace(decoration, " ")
                        .trim(),
                    code,
                )
            }
            put("uk", "GB")
            put("united states of america", "US")
        }

        /**
         * Longest aliases come first so the alternation tries a full name before any shorter alias
         * that is its prefix.
         */
        private val countryPattern = countryAliases.keys
            .sortedByDescending { it.length }
            .joinToString("|") { Regex.escape(it) }

        private val prefix = Regex(
            """^(?:[|\[({]\s*)?($countryPattern)\s*(?:[|:–—-]|[\])}])\s*""",
        )
        private val suffix = Regex(
            """\s*(?:[|\[({]|[–—-]\s+)\s*($countryPattern)\s*[|\])}]*$""",
        )
        private val flag = Regex("""[\x{1F1E6}-\x{1F1FF}]{2}""")
        private val quality = Regex(
            """(?<![\p{L}\p{N}])(?:full\s*hd|fhd|uhd|hd|sd|[48]k|(?:480|576|720|1080|1440|2160|4320)[pi]|\d{2,3}\s*fps)(?![\p{L}\p{N}])""",
        )
        private val spaces = Regex("""[\p{Z}\s\p{Cf}]+""")
        private val emptyBrackets = Regex("""\[\s*\]|\(\s*\)|\{\s*\}""")
        private val comparisonPunctuation = Regex("""[^\p{L}\p{N}+]+""")

        fun parse(value: String): EpgChannelName? {
            var name = Normalizer.normalize(value, Normalizer.Form.NFKD)
                .lowercase(Locale.ROOT)
                .replace(marks, "")
                .replace(spaces, " ")
                .trim()
            val countries = mutableSetOf<String>()
            name = flag.replace(name) {
                // Each regional indicator is a surrogate pair, hence offsets 0 and 2; subtracting
                // 0x1F1E6 maps each one to a letter, so the German flag yields "DE".
                val code = String(
                    charArrayOf(
                        (Character.codePointAt(it.value, 0) - 0x1F1E6 + 'A'.code).toChar(),
                        (Character.codePointAt(it.value, 2) - 0x1F1E6 + 'A'.code).toChar(),
                    ),
                )
                if (code.lowercase(Locale.ROOT) in countryAliases) {
                    countries += code
                } else {
                    countries += "unknown-flag"
                }
                " "
            }
            name = quality.replace(name, " ")
                .replace(decoration, " ")
                .trim()
                .replace(emptyBrackets, " ")
                .trim()

            while (true) {
                // Trace: "de: das erste hd" has already lost "hd", the prefix strips "de: ", and
                // "das erste" is left with DE; the loop repeats until neither affix matches.
                val affix = prefix.find(name) ?: suffix.find(name) ?: break
                countries += countryAliases.getValue(affix.groupValues[1])
                name = name.removeRange(affix.range).trim()
            }

            if (countries.size > 1 || "unknown-flag" in countries) return null
            val base = name.replace("&", " and ")
                .replace(comparisonPunctuation, "")
            if (base.isEmpty() || base.none(Char::isLetterOrDigit)) return null
            return EpgChannelName(base, countries.singleOrNull())
        }
    }
}
