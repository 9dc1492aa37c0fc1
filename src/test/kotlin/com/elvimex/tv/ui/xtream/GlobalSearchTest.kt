/*
 * Exercises the global catalog search against the server started by XtreamServerStandIn. The
 * fields load a live session, movies and series through the real XtreamClient, and JUnit builds
 * them again for each test instance. One test queries the search index directly, and two drive
 * GlobalSearchScreen on a TV-sized Robolectric activity. The screen's query lives in Compose state
 * owned by the test and is changed through the callback passed to the screen. Each destination the
 * screen opens is appended to opened, so assertions can read both, and the server is stopped after
 * each test.
 */
package com.elvimex.tv.ui.xtream

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.elvimex.tv.createMainThreadComposeRule
import com.elvimex.tv.data.library.SharedPreferencesSearchHistoryRepository
import com.elvimex.tv.data.xtream.XtreamClient
import com.elvimex.tv.data.xtream.XtreamCredentials
import com.elvimex.tv.data.xtream.XtreamLoadResult
import com.elvimex.tv.data.xtream.XtreamMoviesResult
import com.elvimex.tv.data.xtream.XtreamSeriesResult
import com.elvimex.tv.entitlement.LocalMacawEntitlementController
import com.elvimex.tv.entitlement.MacawEntitlementController
import com.elvimex.tv.stubs.XtreamServerStandIn
import com.elvimex.tv.ui.theme.MacawTheme
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
class GlobalSearchTest {
    @get:Rule
    val compose = createMainThreadComposeRule()
    /**
     * The server is started while the object is constructed, so every field below can call it
     * already; each test instance gets its own server.
     */
    private val server = XtreamServerStandIn().start()
    private val client = XtreamClient()
    private val credentials = XtreamCredentials(server.baseUrl, "demo", "demo-pass", playlistId = "p1")
    /**
     * Each initializer blocks on a suspend load and casts the result to Success. A failed load
     * throws on the cast, which fails the test before any of its code runs.
     */
    private val session = runBlocking { (client.loadCatalog(credentials) as XtreamLoadResult.Success).session }
    private val movies = runBlocking { (client.loadMovies(credentials) as XtreamMoviesResult.Success).catalog }
    private val series = runBlocking { (client.loadSeries(credentials) as XtreamSeriesResult.Success).catalog }

    /**
     * This is held in mutableStateOf so that writes from the screen's callback, and the direct
     * assignment in the preview test, recompose GlobalSearchScreen with the new query.
     */
    private var query by mutableStateOf("")
    private val opened = mutableListOf<SearchDestination>()

    @After
    fun stop() = server.stop()

    @Test
    fun indexFindsChannelMovieAndSeriesByPartialQueryBestMatchFirst() = runBlocking {
        // The index is built from the same session catalog, movies and series that the screen
        // receives, so its matches are the ones the UI tests rely on.
        val index = buildCatalogSearchIndex(session.catalog, movies, series)
        // Prefix (series) before word start (channel) before substring (movie); case and accents
        // of the query do not count.
        val expected = listOf("Night Shift Diner", "Late Night Lounge", "North of Midnight")
        assertEquals(expected, searchCatalogIndex(index, "nigh").map { it.title })
        assertEquals(expected, searchCatalogIndex(index, "NÍGH").map { it.title })
        // A query made only of spaces yields no results instead of matching every title.
        assertTrue(searchCatalogIndex(index, "  ").isEmpty())
    }

    private fun showSearch() {
        // The positional arguments pass the session, a 0, the shared query and its setter, and the
        // preloaded movies and series. After those come loaders that return the same lists again,
        // detail and stream-URL calls against the server, a null, and an open callback that
        // records each destination.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            // The screen reads the entitlement controller from this composition local, so a fresh
            // default controller is provided here.
            CompositionLocalProvider(LocalMacawEntitlementController provides MacawEntitlementController()) {
                MacawTheme {
                    GlobalSearchScreen(
                        session, 0, query, { query = it }, movies, series,
                        { XtreamMoviesResult.Success(movies) }, { XtreamSeriesResult.Success(series) },
                        { client.loadMovieDetails(credentials, it) }, { client.loadSeriesDetails(credentials, it) },
                        { client.liveStreamUrl(credentials, it) }, null,
                        { destination, _ -> opened += destination }, {},
                    )
                }
            }
        }
    }

    /**
     * Polls for up to 30 seconds until some node shows exactly this text. Results arrive
     * asynchronously from the server, so a click made before this returns could find no node.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun keyboardTypesTheQueryAndOpenedSearchesAreKeptNewestFirst() {
        val history = SharedPreferencesSearchHistoryRepository(ApplicationProvider.getApplicationContext<Application>())
        // Without preview, OK on a result opens it at once.
        history.setResultPreviewEnabled(false)
        showSearch()
        // Each character is clicked as the on-screen key labelled with it, so the query is typed
        // through the screen's own keyboard rather than by text input.
        fun type(keys: String) = keys.forEach { compose.onNodeWithText(it.toString()).performClick() }
        fun open(title: String) {
            waitFor(title)
            // The adult channel "Late Night Lounge" is locked by default, so search leaves it out.
            compose.onNodeWithText("Late Night Lounge").assertDoesNotExist()
            compose.onNodeWithText(title).performClick()
            // Focusing the query field and pressing CLEAR empties the query, so the next word is
            // typed fresh and is recorded in history as a separate search.
            compose.onNodeWithTag("search_query").performClick()
            compose.onNodeWithText("CLEAR").performClick()
        }

        type("NIGHT")
        assertEquals("NIGHT", query)
        open("North of Midnight")
        type("ORB")
        open("Orbital")
        // The opened list keeps its entries oldest first: the NIGHT result (a movie) comes before
        // the ORB result (a series).
        assertEquals(listOf(SearchDestination.Movie(2203, "13"), SearchDestination.Series(3101, "22")), opened)
        // History holds only the searches from which a result was opened, and lists the newest
        // first, which is the reverse of opened.
        assertEquals(listOf("ORB", "NIGHT"), history.load())
        compose.onNodeWithText("RECENT SEARCHES").assertExists()
    }

    @Test
    fun firstOkPreviewsTheMovieDetailsAndTheSecondOpensIt() {
        // The query is set before showSearch, so the screen composes with it already filled in and
        // starts searching at once.
        query = "steel"
        showSearch()
        waitFor("Steel Horizon")
        compose.onNodeWithText("Steel Horizon").performClick()
        // The preview joins the release date, genres and duration with dots, with the plot on the
        // next line; waiting for this text shows that the first click only previewed the movie.
        waitFor("2021-06-11 · Action, Thriller · 01:58:00\nA salvage pilot races a private army to a drifting oil rig before the storm hits.")
        assertTrue(opened.isEmpty())
        // Steel Horizon can now appear in more than one node, so the match is narrowed to the
        // clickable one; this second click is the one that opens the movie.
        compose.onNode(hasText("Steel Horizon") and hasClickAction()).performClick()
        assertEquals(listOf(SearchDestination.Movie(2001, "11")), opened)
    }
}
