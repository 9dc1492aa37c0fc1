/*
 * Exercises the SharedPreferences-backed library repositories: favourites and My List groups,
 * movie and episode resume records, search history with the keyboard language, and each section's
 * category order, hidden and locked sets along with the parental PIN. Several checks write through
 * one repository instance and read through a fresh one on the same context, so they prove the
 * values reached storage. Every call is keyed by a profile string and an item type or section, and
 * the tests also check that other keys stay empty.
 */
package com.elvimex.tv.data.library

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.elvimex.tv.data.xtream.XtreamCategory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LibraryPreferencesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val movie = LibraryItemType.MOVIE

    @Test
    fun favouritesAndMyListGroupsAreSavedAndReadBack() {
        val repository = SharedPreferencesLibraryPreferencesRepository(context)
        listOf("7", "3", "9").forEach { repository.setFavorite("p", movie, it, true) }
        // Names are trimmed and compared without regard to case: " Drama " is stored as "Drama",
        // so "drama" counts as a duplicate and a blank name is refused, both returning null.
        val drama = repository.createGroup("p", movie, " Drama ")!!
        val kids = repository.createGroup("p", movie, "Kids")!!
        assertNull(repository.createGroup("p", movie, "drama"))
        assertNull(repository.createGroup("p", movie, "  "))
        // Returns true even though 404 was never made a favourite; the read-back below keeps the
        // given order 9, 7 and has no 404.
        assertTrue(repository.assignItemsToGroup("p", movie, listOf("9", "7", "404"), drama.id))
        // Only Kids is listed, yet the read-back gives Kids order 0 and Drama order 1: groups left
        // out of the saved order follow the listed ones.
        repository.saveGroupOrder("p", movie, listOf(kids.id))

        val reopened = SharedPreferencesLibraryPreferencesRepository(context)
        // Favourites come back in the order they were added (7, 3, 9), not sorted.
        assertEquals(listOf("7", "3", "9"), reopened.load("p", movie).favoriteIds.toList())
        assertEquals(listOf("Kids" to 0, "Drama" to 1), reopened.loadGroups("p", movie).map { it.name to it.order })
        assertEquals(listOf("9", "7"), reopened.loadGroupItemIds(drama.id))
        // 3 is the only favourite not assigned to any group.
        assertEquals(listOf("3"), reopened.loadUngroupedFavoriteIds("p", movie))
        assertEquals(drama.id, reopened.groupForItem("p", movie, "9")?.id)
        assertTrue(reopened.load("p", LibraryItemType.SERIES).favoriteIds.isEmpty())
    }

    @Test
    fun aClashingRenameIsRefusedAndRemovedOrClearedLegacyFavouritesStayGone() {
        val repository = SharedPreferencesLibraryPreferencesRepository(context)
        val drama = repository.createGroup("p", movie, "Drama")!!
        repository.createGroup("p", movie, "Kids")
        // The clash check ignores case here too, so renaming Drama to "kids" returns false and
        // both names stay as they were.
        assertFalse(repository.renameGroup(drama.id, "kids"))
        assertEquals(listOf("Drama", "Kids"), repository.loadGroups("p", movie).map { it.name })

        // Favourites kept by the earlier preferences store are moved over on the first use.
        val legacy = context.getSharedPreferences("macaw_library_preferences", Context.MODE_PRIVATE).edit()
        // Legacy keys are "<storageName>.<profile>.favorites" holding a string set; profiles q and
        // r each get {1, 2}.
        listOf("q", "r").forEach { legacy.putStringSet("${movie.storageName}.$it.favorites", setOf("1", "2")) }
        legacy.commit()
        // Removing 1 from q leaves {2}, so the legacy set was read in before the removal was
        // applied.
        assertEquals(setOf("2"), repository.removeFavorites("q", movie, listOf("1")).favoriteIds)
        repository.clear("r", movie)
        // clear on r must also keep the legacy set from being read in again, so r stays empty.
        assertTrue(repository.load("r", movie).favoriteIds.isEmpty())
    }

    @Test
    fun resumeNeedsThirtySecondsWatchedAndAMinuteLeft() {
        val movies = SharedPreferencesMoviePlaybackPreferencesRepository(context)
        // With a 600,000 ms duration: 29 s is below the 30 s minimum, 30 s qualifies, and 545 s
        // leaves 55 s, inside the final minute, so it is stored as position 0.
        movies.save("p", 1, positionMs = 29_000, durationMs = 600_000, watchedAtEpochMs = 1)
        movies.save("p", 2, positionMs = 30_000, durationMs = 600_000, watchedAtEpochMs = 2)
        movies.save("p", 3, positionMs = 545_000, durationMs = 600_000, watchedAtEpochMs = 3)
        val movieRecords = movies.load("p").records
        assertFalse(movieRecords.getValue(1).hasResumePosition)
        assertTrue(movieRecords.getValue(2).hasResumePosition)
        // The last minute counts as finished: the movie starts over.
        assertEquals(0L, movieRecords.getValue(3).positionMs)
        // Recently watched is ordered by watchedAtEpochMs, newest first.
        assertEquals(listOf(3, 2, 1), movies.load("p").recentlyWatchedMovieIds)
        // 45 s of 100 s meets the 30 s minimum but leaves 55 s, inside the final minute, so there
        // is no resume point.
        assertFalse(MoviePlaybackRecord(4, 45_000, 100_000, 0).hasResumePosition)

        val episodes = SharedPreferencesEpisodePlaybackPreferencesRepository(context)
        // Series 10 gets episode ids 100 and 101: 1,200 s of 1,800 s keeps a resume point, while
        // 1,750 s leaves 50 s and so marks the episode completed with position 0 and progress 1.
        episodes.save("p", 10, 100, 1, 1, positionMs = 1_200_000, durationMs = 1_800_000, watchedAtEpochMs = 1)
        episodes.save("p", 10, 101, 1, 2, positionMs = 1_750_000, durationMs = 1_800_000, watchedAtEpochMs = 2)
        val reopened = SharedPreferencesEpisodePlaybackPreferencesRepository(context).load("p")
        assertTrue(reopened.record(10, 100)!!.hasResumePosition)
        val finished = reopened.record(10, 101)!!
        assertTrue(finished.completed)
        assertEquals(0L, finished.positionMs)
        assertEquals(1f, finished.progress)
        // latestForSeries picks episode 101, the one with the later watchedAtEpochMs.
        assertEquals(101, reopened.latestForSeries(10)?.episodeId)
    }

    @Test
    fun searchHistoryKeepsTheNewestEight() {
        val history = SharedPreferencesSearchHistoryRepository(context)
        (1..10).forEach { history.record("query  $it ") }
        // A repeat that differs only in case replaces the older entry and moves to the front in
        // its new spelling; with ten queries seen, the cap of eight leaves 1 and 2 out.
        history.record("QUERY 5")
        assertEquals(listOf("QUERY 5", "query 10", "query 9", "query 8", "query 7", "query 6", "query 4", "query 3"), history.load())
        history.setSaveSearchHistory(false)
        // With saving turned off, record is ignored and load returns nothing, not even the eight
        // queries saved before.
        history.record("ignored")
        assertTrue(history.load().isEmpty())
        // The keyboard preference defaults to REMEMBER_LAST_USED and is unaffected by turning
        // history off.
        assertEquals(SearchKeyboardPreference.REMEMBER_LAST_USED, history.keyboardLanguagePreference())
        history.setKeyboardLanguagePreference(SearchKeyboardPreference.ARABIC)
        assertEquals(SearchKeyboardPreference.ARABIC, history.keyboardLanguagePreference())
    }

    @Test
    fun categoryOrderHiddenLockedAdultDefaultsAndPin() {
        val repository = SharedPreferencesCategoryOrderPreferencesRepository(context)
        val live = CategoryOrderSection.LIVE
        repository.save("p", live, listOf("b", "x", "a"))
        // The unknown saved id x is dropped, and c, missing from the saved order, is appended
        // after the saved ones.
        assertEquals(listOf("b", "a", "c"), repository.order("p", live, listOf("a", "b", "c")))
        repository.saveHidden("p", live, setOf("c"))
        assertEquals(setOf("c"), repository.hiddenIds("p", live))

        val categories = listOf(XtreamCategory("1", "News"), XtreamCategory("2", "XXX Adults"), XtreamCategory("3", "Films 18+"))
        // The two categories whose names carry adult wording are locked by default; News is not.
        assertEquals(setOf("2", "3"), repository.lockedIdsWithAdultDefaults("p", live, categories))
        // A manual unlock stays: each category is locked by default only once.
        repository.saveLocked("p", live, setOf("3", "1"))
        // After saveLocked with {3, 1} the result is exactly {1, 3}: 2 was unlocked by leaving it
        // out and is not locked again, and the manual lock on 1 stays.
        assertEquals(setOf("1", "3"), repository.lockedIdsWithAdultDefaults("p", live, categories))
        assertTrue(repository.lockedIds("p", CategoryOrderSection.MOVIES).isEmpty())

        // With no PIN saved, "0000" is returned; a PIN containing a non-digit is refused with
        // IllegalArgumentException.
        assertEquals("0000", repository.parentalPin("p"))
        repository.saveParentalPin("p", "4321")
        assertEquals("4321", repository.parentalPin("p"))
        assertThrows(IllegalArgumentException::class.java) { repository.saveParentalPin("p", "12a4") }
        // reset clears the live section's settings, but the profile-wide PIN survives.
        repository.reset("p", live)
        assertEquals("4321", repository.parentalPin("p"))
        assertTrue(repository.hiddenIds("p", live).isEmpty())
    }
}
