/*
 * Finds and ranks catalog entries for a search query. The suspend wrappers pass the coroutine's
 * ensureActive as checkActive so long scans can stop on cancellation, while searchCatalogSnapshot
 * builds a one-off index and passes no check. bestMatches scores each entry's normalized title and
 * optional program title, keeping only the best `limit` results in a heap ordered worst-first.
 * Lower scores rank higher. searchNormalized folds text by NFKD decomposition, dropping combining
 * marks, lowercasing and trimming.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamCatalog
import com.elvimex.tv.data.xtream.XtreamMovieCatalog
import com.elvimex.tv.data.xtream.XtreamSeriesCatalog
import java.text.Normalizer
import java.util.Locale
import java.util.PriorityQueue
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * checkActive runs only when the entry index has its low eight bits clear, so at indices 0, 256,
 * 512 and so on.
 */
private const val CANCELLATION_CHECK_MASK = 255
/**
 * Program-title matches score 4 to 7, so they rank after any title match scoring 0 to 3.
 */
private const val PROGRAM_MATCH_SCORE_OFFSET = 4
const val SEARCH_RESULT_LIMIT = 50
/**
 * Smaller compares as better: lower score first, then lowercased title, then kind label to break
 * ties.
 */
internal val SCORED_ITEM_COMPARATOR: Comparator<ScoredCatalogItem> = compareBy<ScoredCatalogItem> { item ->
    item.score
}.thenBy { item ->
    item.sortTitle
}.thenBy { item ->
    item.item.kindLabel
}
private val WORST_SCORED_ITEM_FIRST: Comparator<ScoredCatalogItem> = Comparator { a, b ->
    // Reversed ordering keeps the worst retained result at `queue.peek()`.
    SCORED_ITEM_COMPARATOR.compare(b, a)
}

internal suspend fun buildCatalogSearchIndex(
    liveCatalog: XtreamCatalog,
    movieCatalog: XtreamMovieCatalog?,
    seriesCatalog: XtreamSeriesCatalog?,
    currentProgramTitles: Map<Int, String> = emptyMap(),
    includeCurrentPrograms: Boolean = false,
    excludedLiveCategoryIds: Set<String> = emptySet(),
    excludedMovieCategoryIds: Set<String> = emptySet(),
    excludedSeriesCategoryIds: Set<String> = emptySet(),
): CatalogSearchIndex = CatalogSearchIndex.create(
    liveCatalog = liveCatalog,
    movieCatalog = movieCatalog,
    seriesCatalog = seriesCatalog,
    currentProgramTitles = currentProgramTitles,
    includeCurrentPrograms = includeCurrentPrograms,
    excludedLiveCategoryIds = excludedLiveCategoryIds,
    excludedMovieCategoryIds = excludedMovieCategoryIds,
    excludedSeriesCategoryIds = excludedSeriesCategoryIds,
    checkActive = coroutineContext::ensureActive,
)

internal suspend fun searchCatalogIndex(
    index: CatalogSearchIndex,
    query: String,
    limit: Int = SEARCH_RESULT_LIMIT,
    includeLive: Boolean = true,
    includeMovies: Boolean = true,
    includeSeries: Boolean = true,
): List<CatalogSearchItem> = index.search(
    query = query,
    limit = limit,
    includeLive = includeLive,
    includeMovies = includeMovies,
    includeSeries = includeSeries,
    checkActive = coroutineContext::ensureActive,
)

/**
 * Builds an index for one search and discards it, without the checkActive argument the suspend
 * versions pass.
 */
internal fun searchCatalogSnapshot(
    query: String,
    liveCatalog: XtreamCatalog,
    movieCatalog: XtreamMovieCatalog?,
    seriesCatalog: XtreamSeriesCatalog?,
    limit: Int = SEARCH_RESULT_LIMIT,
    includeLive: Boolean = true,
    includeMovies: Boolean = true,
    includeSeries: Boolean = true,
    currentProgramTitles: Map<Int, String> = emptyMap(),
    includeCurrentPrograms: Boolean = false,
    excludedLiveCategoryIds: Set<String> = emptySet(),
    excludedMovieCategoryIds: Set<String> = emptySet(),
    excludedSeriesCategoryIds: Set<String> = emptySet(),
): List<CatalogSearchItem> = CatalogSearchIndex.create(
    liveCatalog = liveCatalog,
    movieCatalog = movieCatalog,
    seriesCatalog = seriesCatalog,
    currentProgramTitles = currentProgramTitles,
    includeCurrentPrograms = includeCurrentPrograms,
    excludedLiveCategoryIds = excludedLiveCategoryIds,
    excludedMovieCategoryIds = excludedMovieCategoryIds,
    excludedSeriesCategoryIds = excludedSeriesCategoryIds,
).search(
    query = query,
    limit = limit,
    includeLive = includeLive,
    includeMovies = includeMovies,
    includeSeries = includeSeries,
)

internal fun List<IndexedCatalogItem>.bestMatches(
    needle: String,
    limit: Int,
    checkActive: () -> Unit,
): List<ScoredCatalogItem> {
    // limit must be at least 1, because PriorityQueue rejects an initial capacity below 1.
    val best = PriorityQueue(limit, WORST_SCORED_ITEM_FIRST)
    forEachIndexed { index, entry ->
        if ((index and CANCELLATION_CHECK_MASK) == 0) checkActive()
        val titleScore = scoreNormalizedTitle(entry.normalizedTitle, needle)
        // A current-program match only attaches the program title to live
        // channel entries.
        val programScore = entry.normalizedProgramTitle
            ?.let { scoreNormalizedTitle(it, needle) }
            ?.let { score -> score + PROGRAM_MATCH_SCORE_OFFSET }
        // When both match, the lower score wins; a title substring match (3) beats an exact
        // program match (0 + 4 = 4).
        val score = when {
            titleScore == null -> programScore
            programScore == null -> titleScore
            else -> minOf(titleScore, programScore)
        }
        if (score != null) {
            // The program title is attached whenever it matched, even if the title alone scored
            // better.
            val resultItem = if (programScore != null && entry.item is CatalogSearchItem.Live) {
                entry.item.copy(matchedProgramTitle = entry.programTitle)
            } else {
                entry.item
            }
            val scored = ScoredCatalogItem(
                score = score,
                sortTitle = entry.lowercasedTitle,
                item = resultItem,
            )
            when {
                best.size < limit -> best += scored
                // A full heap swaps out its worst entry only for a strictly better one, so ties
                // keep the earlier entry.
                SCORED_ITEM_COMPARATOR.compare(scored, best.peek()) < 0 -> {
                    best.poll()
                    best += scored
                }
            }
        }
    }
    // A final check catches cancellation after the last sampled index.
    checkActive()
    // The list follows heap iteration order, not ranking order.
    return best.toList()
}

/**
 * With needle "news": "news" scores 0, "news 24" scores 1, "bbc news" scores 2, "cnnews" scores 3,
 * and "sport" gives null.
 */
private fun scoreNormalizedTitle(value: String, needle: String): Int? = when {
    value == needle -> 0
    value.startsWith(needle) -> 1
    hasWordStartingWith(value, needle) -> 2
    value.contains(needle) -> 3
    else -> null
}

/**
 * Index 0 is never tested here because atWordStart starts false; a leading match is left to the
 * startsWith check. Runs of separators keep the flag set.
 */
private fun hasWordStartingWith(value: String, needle: String): Boolean {
    var atWordStart = false
    value.indices.forEach { index ->
        val character = value[index]
        when {
            character.isSearchSeparator() -> atWordStart = true
            atWordStart -> {
                if (value.regionMatches(index, needle, 0, needle.length)) return true
                atWordStart = false
            }
        }
    }
    return false
}

private fun Char.isSearchSeparator(): Boolean = when (this) {
    ' ', '-', '_', '|', ':', '.', '/' -> true
    else -> false
}

private val COMBINING_MARKS = "\\p{M}+".toRegex()

/**
 * For example, "Café " becomes "cafe".
 */
internal fun searchNormalized(value: String): String = Normalizer.normalize(value, Normalizer.Form.NFKD)
    .replace(COMBINING_MARKS, "")
    .lowercase(Locale.ROOT)
    .trim()
