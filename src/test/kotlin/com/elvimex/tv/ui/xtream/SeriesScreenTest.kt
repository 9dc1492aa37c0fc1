package com.elvimex.tv.ui.xtream

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.core.view.children
import androidx.media3.ui.PlayerView
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.elvimex.tv.createMainThreadComposeRule
import com.elvimex.tv.data.library.CategoryOrderSection
import com.elvimex.tv.data.library.SharedPreferencesCategoryOrderPreferencesRepository
import com.elvimex.tv.data.library.SharedPreferencesEpisodePlaybackPreferencesRepository
import com.elvimex.tv.data.xtream.XtreamCatalog
import com.elvimex.tv.data.xtream.XtreamClient
import com.elvimex.tv.data.xtream.XtreamCredentials
import com.elvimex.tv.data.xtream.XtreamSeries
import com.elvimex.tv.data.xtream.XtreamSeriesDetails
import com.elvimex.tv.data.xtream.XtreamSession
import com.elvimex.tv.entitlement.LocalMacawEntitlementController
import com.elvimex.tv.entitlement.MacawEntitlementController
import com.elvimex.tv.stubs.XtreamServerStandIn
import com.elvimex.tv.ui.theme.LocalMacawSettingsController
import com.elvimex.tv.ui.theme.MacawAppSettings
import com.elvimex.tv.ui.theme.MacawSettingsController
import com.elvimex.tv.ui.theme.MacawTheme
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
class SeriesScreenTest {
    @get:Rule
    val compose = createMainThreadComposeRule()

    /**
     * JUnit makes a new instance for every test, so each test starts its own server here and
     * stop() shuts it afterwards.
     */
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = XtreamServerStandIn().start()
    private val credentials = XtreamCredentials(server.baseUrl, "demo", "demo-pass", playlistId = "home")

    @After
    fun stop() = server.stop()

    // Hosted as MainActivity hosts the app: its CompositionLocals and theme around the section.
    private lateinit var activity: ComponentActivity

    /**
     * The catalog is empty, so series come from the server through XtreamClient. initialSeriesId
     * and initialCategoryId ask the screen to open straight on that category and series.
     */
    private fun show(initialSeriesId: Int? = null, initialCategoryId: String? = null) {
        val session = XtreamSession(credentials, XtreamCatalog(emptyList(), emptyList()))
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            CompositionLocalProvider(
                LocalMacawSettingsController provides MacawSettingsController(),
                LocalMacawEntitlementController provides MacawEntitlementController(),
            ) {
                MacawTheme(MacawAppSettings()) {
                    SeriesScreen(
                        session, XtreamClient(), {}, {}, {}, {}, {}, false, {}, {}, 0, {}, 0, {},
                        initialSeriesId, initialCategoryId, false,
                    )
                }
            }
        }
    }

    // The stream the episode player was given.
    private fun playerUri(): String? {
        // Depth-first walk of the view tree that returns the first PlayerView found, or null.
        fun find(view: View): PlayerView? = view as? PlayerView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
        // Null while no player is attached or it holds no media item yet, which the waits below
        // treat as not ready.
        return find(activity.window.decorView)?.player?.currentMediaItem?.localConfiguration?.uri?.toString()
    }

    // The player runs on the device clock, which only moves when the main looper is idled forward.
    private fun waitPlaying(condition: () -> Boolean) = compose.waitUntil(30_000) {
        // Each poll moves the main looper forward 100 ms before checking, so player time advances
        // in step with the polling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        condition()
    }

    private fun waitFor(tag: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithTagCount(tag) > 0 }

    /**
     * Counts matching nodes without asserting, so it can be polled while none exist yet.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTagCount(tag: String) =
        onAllNodes(androidx.compose.ui.test.hasTestTag(tag)).fetchSemanticsNodes().size

    @Test
    fun seriesListSortedAndASeriesShowsItsSeasonsAndTheChosenSeasonsEpisodes() {
        // Title A to Z is saved for the series section of playlist "home" before the screen reads
        // it.
        CatalogBrowsePreferences(context, "home", "series").saveSort(CatalogSort.TITLE_ASC)
        show()
        // The first category, Crime, is shown at once.
        waitFor("series_card_3002")
        compose.onNodeWithText("Harbor Precinct").assertExists()
        compose.onNodeWithTag("series_category_22").performClick()
        waitFor("series_card_3101")
        val colony = compose.onNodeWithTag("series_card_3102").getUnclippedBoundsInRoot()
        val orbital = compose.onNodeWithTag("series_card_3101").getUnclippedBoundsInRoot()
        // Cards sit in a row, so sorting is checked by left edges: 3102 must lie left of 3101.
        assertTrue("Colony Nine sorts before Orbital", colony.left < orbital.left)

        compose.onNodeWithTag("series_card_3101").performClick()
        waitFor("series_episode_410101")
        listOf("series_season_1", "series_season_2", "series_season_3", "series_episode_410102")
            .forEach { compose.onNodeWithTag(it).assertExists() }
        compose.onNodeWithText("Blackout", substring = true).assertExists()
        // Picking season 2 replaces the episode list: 410203 appears and season 1's 410101 goes.
        compose.onNodeWithTag("series_season_2").performClick()
        waitFor("series_episode_410203")
        compose.onNodeWithText("Return Window", substring = true).assertExists()
        compose.onNodeWithTag("series_episode_410101").assertDoesNotExist()
    }

    @Test
    fun aCachedSeriesOpenedWhileAnotherStillLoadsShowsItsSeasons() {
        // Both series are in category 22; only 3102 has cached details, with no seasons or
        // episodes.
        val (loading, cached) = listOf(3101, 3102).map { XtreamSeries(it, "22", "Series $it", null) }
        val cache = mutableStateMapOf(cached.id to XtreamSeriesDetails(cached, emptyList(), emptyMap()))
        val detailsLoading = mutableStateOf(false)
        val openedSeries = mutableStateOf<XtreamSeries?>(null)
        val scope = CoroutineScope(Job())
        // Builds the action from fresh state holders and invokes it at once. The last argument,
        // the loader, never returns, so the first series stays loading until scope.cancel().
        fun open(series: XtreamSeries) = OpenSeriesAction(
            series, mutableStateOf(null), emptySet(), cache, scope, mutableStateOf(null), mutableStateOf(null),
            mutableStateOf(false), openedSeries, mutableStateOf(null), mutableStateOf(null), mutableStateOf(null),
            mutableStateOf(null), mutableStateOf(null), mutableStateOf(false), detailsLoading, { awaitCancellation() },
        )()
        open(loading)
        // Opening the cached series after the uncached one must clear detailsLoading, even though
        // the first load is still pending.
        open(cached)
        assertFalse(detailsLoading.value)
        // Cancelling the scope stops the suspended loader so it does not outlive the test.
        scope.cancel()
    }

    @Test
    fun aLockedCategoryListsAndOpensNothingUntilItsPinIsGiven() {
        SharedPreferencesCategoryOrderPreferencesRepository(context)
            .saveLocked("home", CategoryOrderSection.SERIES, setOf("22"))
        show(initialSeriesId = 3101, initialCategoryId = "22")
        waitFor("series_category_22")
        compose.waitForIdle()
        // Although 3101 is requested at start, the lock on category 22 keeps both its page and its
        // card hidden.
        compose.onNodeWithTag("series_page").assertDoesNotExist()
        compose.onNodeWithTag("series_card_3101").assertDoesNotExist()

        compose.onNodeWithTag("series_category_22").performClick()
        compose.onNodeWithTag("category_pin_field").performTextInput("1234")
        // 1234 leaves the category locked; the later 0000 opens it and the card appears.
        compose.onNodeWithTag("category_pin_verify").performClick()
        compose.onNodeWithTag("series_card_3101").assertDoesNotExist()
        compose.onNodeWithTag("category_pin_field").performTextInput("0000")
        compose.onNodeWithTag("category_pin_verify").performClick()
        waitFor("series_card_3101")
    }

    @Test
    fun anEpisodeStoppedMidwayIsOfferedForResumeOnItsSeason() {
        // A previous session stopped Handshake (season 2) at 40 of its 55 minutes.
        SharedPreferencesEpisodePlaybackPreferencesRepository(context)
            .save("home", 3101, 410202, 2, 2, positionMs = 40 * 60_000L, durationMs = 55 * 60_000L)
        show(initialSeriesId = 3101, initialCategoryId = "22")
        waitFor("series_episode_410202")
        compose.onNodeWithText("RESUME 40:00").assertExists()
        compose.onNodeWithTag("series_episode_410101").assertDoesNotExist()
        // Opened again, with its details from the cache, it shows the same season.
        compose.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        waitFor("series_card_3101")
        compose.onNodeWithTag("series_card_3101").performClick()
        waitFor("series_episode_410202")
    }

    @Test
    fun anEpisodePlaysItsStreamAndTheNextEpisodeFollowsWhenItEnds() {
        // Auto-advance is switched on for playlist "home", so the end of an episode offers the
        // next one.
        SharedPreferencesEpisodePlaybackPreferencesRepository(context).setAutoAdvanceEnabled("home", true)
        show(initialSeriesId = 3101, initialCategoryId = "22")
        waitFor("series_episode_410102")
        // Drift ends season 1, so Signal, the first of season 2, follows.
        compose.onNodeWithTag("series_episode_410102").performClick()
        // The expected URI is this path followed by the episode id and a dot.
        val stream = "${server.baseUrl}/series/demo/demo-pass/"
        waitPlaying { playerUri() == "${stream}410102." }
        // The stand-in's streams last one second; at the end the prompt counts down.
        waitPlaying { compose.onAllNodesWithTagCount("series_next_episode") > 0 }
        // The countdown runs on the compose clock, not the looper, so 11 seconds are advanced on
        // mainClock before waiting for the next stream.
        compose.mainClock.advanceTimeBy(11_000)
        waitPlaying { playerUri() == "${stream}410201." }
    }
}
