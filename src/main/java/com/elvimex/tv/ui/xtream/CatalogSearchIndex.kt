/*
 * Builds an in-memory search index over live channels, movies and series, and answers text queries
 * against it. create drops excluded categories, turns each catalog entry into an
 * IndexedCatalogItem holding normalized and lowercased titles plus its CatalogSearchItem, and
 * keeps one list per kind. search normalizes the query, asks each enabled list for its best
 * matches, then merges and orders them with a single comparator. Both entry points call the
 * caller's checkActive hook during and after the work; being a () -> Unit, it can only stop that
 * work by throwing.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamCatalog
import com.elvimex.tv.data.xtream.XtreamChannel
import com.elvimex.tv.data.xtream.XtreamMovie
import com.elvimex.tv.data.xtream.XtreamMovieCatalog
import com.elvimex.tv.data.xtream.XtreamSeries
import com.elvimex.tv.data.xtream.XtreamSeriesCatalog
import kotlin.jvm.internal.Ref
import java.util.Locale

/**
 * The three lists are set at construction and only read by search, so one instance serves any
 * number of queries.
 */
internal class CatalogSearchIndex private constructor(
    private val live: List<IndexedCatalogItem>,
    private val movies: List<IndexedCatalogItem>,
    private val series: List<IndexedCatalogItem>,
) {
    fun search(
        query: String,
        limit: Int = SEARCH_RESULT_LIMIT,
        includeLive: Boolean = true,
        includeMovies: Boolean = true,
        includeSeries: Boolean = true,
        checkActive: () -> Unit = {},
    ): List<CatalogSearchItem> {
        val cleaned = searchNormalized(query)
        // A query that normalizes to nothing, or a limit of zero or less, returns no results
        // without scanning any list.
        if (cleaned.isEmpty() || limit <= 0) return emptyList()

        val scored = buildList {
            // Each kind gets the full limit on its own; the merged list is not cut back to limit
            // here, so its length depends on what bestMatches returns.
            if (includeLive) addAll(live.bestMatches(cleaned, limit, checkActive))
            if (includeMovies) addAll(movies.bestMatches(cleaned, limit, checkActive))
            if (includeSeries) addAll(series.bestMatches(cleaned, limit, checkActive))
        }.sortedWith(SCORED_ITEM_COMPARATOR)
        // Runs once after sorting so the hook is reached even when every list was small.
        checkActive()
        return scored.map(ScoredCatalogItem::item)
    }

    companion object {
        fun create(
            liveCatalog: XtreamCatalog,
            movieCatalog: XtreamMovieCatalog?,
            seriesCatalog: XtreamSeriesCatalog?,
            currentProgramTitles: Map<Int, String> = emptyMap(),
            includeCurrentPrograms: Boolean = false,
            excludedLiveCategoryIds: Set<String> = emptySet(),
            excludedMovieCategoryIds: Set<String> = emptySet(),
            excludedSeriesCategoryIds: Set<String> = emptySet(),
            checkActive: () -> Unit = {},
        ): CatalogSearchIndex {
            // If two categories share an id, associate keeps the name that comes last.
            val liveCategories = liveCatalog.categories.associate { it.id to it.name }
            val movieCategories = movieCatalog?.categories.orEmpty().associate { it.id to it.name }
            val seriesCategories = seriesCatalog?.categories.orEmpty().associate { it.id to it.name }
            // One counter is shared by all three mappings, so counting runs on across kinds: after
            // 200 channels, the 56th movie is the 256th item and triggers a check.
            val cancellation = Ref.IntRef()

            // filterNot runs before map, so excluded channels are never built and do not advance
            // the counter; toList makes the sequence run here, inside create.
            val indexedLive = liveCatalog.channels.asSequence()
                .filterNot { it.categoryId in excludedLiveCategoryIds }
                .map {
                    liveItem(it, currentProgramTitles, liveCategories, cancellation, checkActive, includeCurrentPrograms)
                }
                .toList()
            // A null catalog gives an empty list, and its category map is empty as well.
            val indexedMovies = movieCatalog?.movies.orEmpty().asSequence()
                .filterNot { it.categoryId in excludedMovieCategoryIds }
                .map { movieItem(it, movieCategories, cancellation, checkActive) }
                .toList()
            val indexedSeries = seriesCatalog?.series.orEmpty().asSequence()
                .filterNot { it.categoryId in excludedSeriesCategoryIds }
                .map { seriesItem(it, seriesCategories, cancellation, checkActive) }
                .toList()
            // Catches the final partial batch that did not reach a multiple of 256.
            checkActive()

            return CatalogSearchIndex(
                live = indexedLive,
                movies = indexedMovies,
                series = indexedSeries,
            )
        }

        // Runs the cancellation check once every 256 indexed items.
        private fun checkCancellation(cancellation: Ref.IntRef, checkActive: () -> Unit) {
            // Masking with 0xFF gives zero only at multiples of 256, such as 256 or 512.
            cancellation.element++
            if ((cancellation.element and 0xFF) == 0) checkActive()
        }

        private fun liveItem(
            channel: XtreamChannel,
            currentProgramTitles: Map<Int, String>,
            categoryNames: Map<String, String>,
            cancellation: Ref.IntRef,
            checkActive: () -> Unit,
            includeCurrentPrograms: Boolean,
        ): IndexedCatalogItem {
            checkCancellation(cancellation, checkActive)
            // Program text is kept only when includeCurrentPrograms is true and this channel id
            // has a non-blank title; otherwise both program fields are null.
            val program = currentProgramTitles[channel.id]
                ?.takeIf { includeCurrentPrograms && it.isNotBlank() }
            return IndexedCatalogItem(
                normalizedTitle = searchNormalized(channel.name),
                lowercasedTitle = channel.name.lowercase(Locale.ROOT),
                item = CatalogSearchItem.Live(
                    channel = channel,
                    categoryName = categoryNames[channel.categoryId].orEmpty(),
                ),
                programTitle = program,
                normalizedProgramTitle = program?.let(::searchNormalized),
            )
        }

        private fun movieItem(
            movie: XtreamMovie,
            categoryNames: Map<String, String>,
            cancellation: Ref.IntRef,
            checkActive: () -> Unit,
        ): IndexedCatalogItem {
            checkCancellation(cancellation, checkActive)
            return IndexedCatalogItem(
                normalizedTitle = searchNormalized(movie.name),
                lowercasedTitle = movie.name.lowercase(Locale.ROOT),
                item = CatalogSearchItem.Movie(
                    movie = movie,
                    categoryName = categoryNames[movie.categoryId].orEmpty(),
                ),
            )
        }

        private fun seriesItem(
            series: XtreamSeries,
            categoryNames: Map<String, String>,
            cancellation: Ref.IntRef,
            checkActive: () -> Unit,
        ): IndexedCatalogItem {
            checkCancellation(cancellation, checkActive)
            return IndexedCatalogItem(
                normalizedTitle = searchNormalized(series.name),
                lowercasedTitle = series.name.lowercase(Locale.ROOT),
                item = CatalogSearchItem.Series(
                    series = series,
                    categoryName = categoryNames[series.categoryId].orEmpty(),
                ),
            )
        }
    }
}
