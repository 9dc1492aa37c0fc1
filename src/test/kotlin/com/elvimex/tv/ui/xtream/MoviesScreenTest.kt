/*
 * Tests MoviesScreen on a TV-sized Robolectric activity against the server from
 * XtreamServerStandIn. The tests cover categories and posters with sorting, a movie's details and
 * the playback of its stream, resuming from a saved position, the speed and track dialogs, and
 * PIN-locked categories with favourites. Preferences are written through the SharedPreferences
 * repositories before the screen is shown, or read back afterwards, all under the profile id taken
 * from the credentials. Artwork, the catalog and the player work off the main thread, so runUntil
 * steps the main looper's clock while it polls.
 */
package com.elvimex.tv.ui.xtream

import android.app.Application
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import com.elvimex.tv.createMainThreadComposeRule
import com.elvimex.tv.data.library.CategoryOrderSection
import com.elvimex.tv.data.library.LibraryItemType
import com.elvimex.tv.data.library.SharedPreferencesCategoryOrderPreferencesRepository
import com.elvimex.tv.data.library.SharedPreferencesLibraryPreferencesRepository
import com.elvimex.tv.data.library.SharedPreferencesMoviePlaybackPreferencesRepository
import com.elvimex.tv.data.library.libraryProfileId
import com.elvimex.tv.data.xtream.XtreamCatalog
import com.elvimex.tv.data.xtream.XtreamClient
import com.elvimex.tv.data.xtream.XtreamCredentials
import com.elvimex.tv.data.xtream.XtreamMovie
import com.elvimex.tv.data.xtream.XtreamSession
import com.elvimex.tv.stubs.XtreamServerStandIn
import com.elvimex.tv.ui.theme.MacawAppSettings
import com.elvimex.tv.ui.theme.MacawTheme
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
class MoviesScreenTest {
    @get:Rule
    val compose = createMainThreadComposeRule()

    private val server = XtreamServerStandIn().start()
    private val client = XtreamClient()
    private val credentials = XtreamCredentials(server.baseUrl, "demo", "demo-pass")
    /**
     * Every repository call in these tests uses this id, so data saved here lands where the
     * screen, built with the same credentials, reads it.
     */
    private val profileId = libraryProfileId(credentials)
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The activity is only built here; showMovies runs setup, and stop pauses, stops and destroys
     * it after each test.
     */
    private val host = Robolectric.buildActivity(ComponentActivity::class.java)
    private val activity get() = host.get()

    // Leaving the screen releases its player.
    @After
    fun stop() {
        host.pause().stop().destroy()
        server.stop()
    }

    // MovieArtworkLoader and the catalog load run on background threads and the player on its own
    // looper; the main looper's clock is stepped until [condition] holds.
    private fun runUntil(condition: () -> Boolean) {
        // Sets a 15-second wall-clock deadline. Each round advances the main looper by 20 ms,
        // waits for Compose and sleeps 5 ms for the other threads; the check throws "timed out"
        // once the deadline has passed.
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS)
            compose.waitForIdle()
            Thread.sleep(5)
        }
    }

    private fun showMovies() {
        host.setup().get().setContent {
            MacawTheme(MacawAppSettings()) {
                // The session holds an empty live catalog, so the movie list comes only from
                // loadMovies, with nothing cached and refresh generation 0.
                MoviesScreen(
                    XtreamSession(credentials, XtreamCatalog(emptyList(), emptyList())), client,
                    {}, {}, {}, {}, {}, false, {}, {}, 0, {}, 0, {}, null, null, false, false,
                    loadMovies = { client.loadMovies(credentials) }, cached = null, refreshGeneration = 0,
                )
            }
        }
        // The first card appearing shows that the catalog load finished and the grid was composed.
        runUntil { compose.onAllNodesWithTag("movie_card_2001").fetchSemanticsNodes().isNotEmpty() }
    }

    // The player view the screen hosts, and the ExoPlayer it shows.
    private fun player(): ExoPlayer {
        fun find(view: View): PlayerView? =
            view as? PlayerView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        // The !! and the cast fail the test if the screen hosts no PlayerView or its player is not
        // an ExoPlayer.
        return find(activity.window.decorView)!!.player as ExoPlayer
    }

    /**
     * Flattens every format of every audio track group the player currently offers; the list stays
     * empty until the tracks are known.
     */
    private fun audioFormats(player: ExoPlayer) = player.currentTracks.groups
        .filter { it.type == C.TRACK_TYPE_AUDIO }
        .flatMap { group -> (0 until group.length).map(group::getTrackFormat) }

    /**
     * Lists the card ids in the grid's child order, taking each test tag without its prefix, so
     * movie_card_2001 gives 2001.
     */
    private fun gridOrder(): List<String> =
        compose.onNodeWithTag("movies_grid").onChildren().fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.TestTag].removePrefix("movie_card_") }

    private fun openAndPlaySteelHorizon() {
        compose.onNodeWithTag("movie_card_2001").performClick()
        // Its details come from the stand-in.
        runUntil { compose.onAllNodesWithText("Mara Lindqvist", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("movie_play").performClick()
        runUntil { compose.onAllNodesWithTag("vod_player").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun listsCategoriesAndPostersAndSortsByNameAndDateAdded() {
        showMovies()
        // Each category chip, tagged by its id, must contain the name shown here.
        mapOf("11" to "Action", "12" to "Comedy", "13" to "Drama", "14" to "Family").forEach { (id, name) ->
            compose.onNodeWithTag("movie_category_$id").assertTextContains(name)
        }
        // Before any sort is chosen, the grid shows the cards in this order.
        assertEquals(listOf("2001", "2002", "2003"), gridOrder())
        // The posters came from the stand-in's image URLs; Thunder Valley has none.
        runUntil { MovieArtworkLoader.cached("${server.baseUrl}/images/poster/2002.png", MovieArtworkLoader.Kind.POSTER) != null }

        compose.onNodeWithTag("movies_sort").performClick()
        // Sort options are tagged by CatalogSort ordinal, so the test picks the option for
        // TITLE_ASC whatever its position in the enum.
        compose.onNodeWithTag("movies_sort_option_${CatalogSort.TITLE_ASC.ordinal}").performClick()
        assertEquals(listOf("2002", "2001", "2003"), gridOrder())
        compose.onNodeWithTag("movies_sort").performClick()
        compose.onNodeWithTag("movies_sort_option_${CatalogSort.NEWEST.ordinal}").performClick()
        // Added 1, 3 and 40 days ago.
        assertEquals(listOf("2003", "2001", "2002"), gridOrder())
    }

    @Test
    fun openingAMovieShowsDetailsAndPlaysItsStreamFromTheStandIn() {
        showMovies()
        openAndPlaySteelHorizon()
        // The screen's player got the movie's stream URL and decoded the stand-in's 8 kHz tone.
        val player = player()
        // The expected URL is built with the client's own movieStreamUrl for the same movie, so
        // the check follows the client's URL format.
        assertEquals(client.movieStreamUrl(credentials, XtreamMovie(2001, "11", "Steel Horizon", null)), player.currentMediaItem?.localConfiguration?.uri.toString())
        runUntil { audioFormats(player).isNotEmpty() }
        // single() also asserts that there is exactly one audio format.
        assertEquals(8000, audioFormats(player).single().sampleRate)
        // Back, pressed on the remote while the panel has focus, hides the panel; the second Back
        // leaves the player and saves where it stood.
        pressBack()
        compose.onNodeWithTag("vod_progress").assertDoesNotExist()
        compose.onNodeWithTag("vod_player").assertExists()
        pressBack()
        runUntil { compose.onAllNodesWithTag("vod_player").fetchSemanticsNodes().isEmpty() }
        // The saved record is keyed by movie id 2001 under this profile.
        assertTrue(2001 in SharedPreferencesMoviePlaybackPreferencesRepository(context).load(profileId).records)
    }

    private fun pressBack() {
        // Both the down and up events are dispatched through the activity, as the remote delivers
        // a press, so the screen's key handling sees a whole press.
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) activity.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
        compose.waitForIdle()
    }

    @Test
    fun aSavedPositionOfAFewMinutesIsOfferedForResume() {
        // Saves a 185,000 ms position for 2001 with 118 × 60,000 = 7,080,000 ms. 185 s is 3 min 5
        // s, which gives the RESUME FROM 3:05 label clicked below.
        SharedPreferencesMoviePlaybackPreferencesRepository(context).save(profileId, 2001, 185_000, 118 * 60_000L)
        showMovies()
        compose.onNodeWithTag("movie_card_2001").performClick()
        runUntil { compose.onAllNodesWithTag("movie_resume").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("RESUME FROM 3:05").performClick()
        runUntil { compose.onAllNodesWithTag("vod_player").fetchSemanticsNodes().isNotEmpty() }
        // The player starts at the saved point; the stand-in's tone lasts a second, so it stops at
        // the tone's end (from the start it would stay at 0 here).
        runUntil { player().duration != C.TIME_UNSET }
        assertTrue(player().currentPosition > 0)
    }

    @Test
    fun speedChoiceReachesThePlayerAndTrackDialogsListItsTracks() {
        showMovies()
        openAndPlaySteelHorizon()
        val player = player()
        runUntil { audioFormats(player).isNotEmpty() }
        compose.onNodeWithTag("vod_speed").performClick()
        // The option at index 4 is expected to set 1.5×, which is read straight from the
        // ExoPlayer's playback parameters.
        compose.onNodeWithTag("vod_speed_option_4").performClick()
        assertEquals(1.5f, player.playbackParameters.speed)
        // The tone has one audio track and no subtitles, so the subtitle dialog offers Off only.
        compose.onNodeWithTag("vod_audio").performClick()
        compose.onNodeWithText("Track 1", substring = true).assertExists()
        // Options are indexed from 0, so having no option 1 means the dialog lists a single track.
        compose.onNodeWithTag("vod_track_option_1").assertDoesNotExist()
        compose.onNodeWithTag("vod_track_option_0").performClick()
        compose.onNodeWithTag("vod_subtitles").performClick()
        compose.onNodeWithText("Off", substring = true).assertExists()
        compose.onNodeWithTag("vod_track_option_1").assertDoesNotExist()
    }

    @Test
    fun aLockedCategoryAsksForThePinAndItsFavoritesShowNoBadge() {
        val library = SharedPreferencesLibraryPreferencesRepository(context)
        // Two favourites and a locked category 12 are saved before the screen is shown, so it
        // starts from this stored state.
        library.setFavorite(profileId, LibraryItemType.MOVIE, "2001", true)
        library.setFavorite(profileId, LibraryItemType.MOVIE, "2101", true)
        SharedPreferencesCategoryOrderPreferencesRepository(context).saveLocked(profileId, CategoryOrderSection.MOVIES, setOf("12"))
        showMovies()
        // A favourite badge is visible before the locked category is opened.
        compose.onNodeWithText("★").assertExists()
        compose.onNodeWithTag("movie_category_12").performClick()
        // Opening the locked category raises the PIN dialog first, and 2101's card stays hidden
        // until the PIN is accepted.
        compose.waitUntil(30_000) { compose.onAllNodesWithTag("category_pin_dialog").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("movie_card_2101").assertDoesNotExist()
        compose.onNodeWithTag("category_pin_field").performTextInput("0000")
        compose.onNodeWithTag("category_pin_verify").performClick()
        // After the PIN is accepted, the locked category's card for 2101 appears.
        runUntil { compose.onAllNodesWithTag("movie_card_2101").fetchSemanticsNodes().isNotEmpty() }
        // A favourite inside a locked category never shows as one, even once it is unlocked.
        compose.onNodeWithText("★").assertDoesNotExist()
    }
}
