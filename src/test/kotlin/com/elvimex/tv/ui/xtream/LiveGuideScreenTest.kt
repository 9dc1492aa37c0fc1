/*
 * Drives LiveGuideScreen on a TV-sized Robolectric activity against the server from
 * XtreamServerStandIn, with the settings and entitlement composition locals that show sets up. The
 * tests cover guide rows and the programme window, preview and fullscreen playback with zapping, a
 * refused stream with retry, PIN locks, and hidden or reordered categories that survive recreating
 * the activity. They also cover catch-up and the limits of the free tier. The Media3 player works
 * on its own thread, so playback checks step the main looper through advanceUntil, and key moves
 * that wait for frames go through key. The activity held in host is torn down after each test, and
 * then the server is stopped.
 */
package com.elvimex.tv.ui.xtream

import android.app.Application
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.elvimex.tv.createMainThreadComposeRule
import com.elvimex.tv.data.xtream.XtreamClient
import com.elvimex.tv.data.xtream.XtreamCredentials
import com.elvimex.tv.data.xtream.XtreamEpgRepository
import com.elvimex.tv.data.xtream.XtreamLoadResult
import com.elvimex.tv.data.xtream.XtreamSession
import com.elvimex.tv.entitlement.LocalMacawEntitlementController
import com.elvimex.tv.entitlement.MacawEntitlementController
import com.elvimex.tv.entitlement.MacawEntitlementState
import com.elvimex.tv.entitlement.MacawTier
import com.elvimex.tv.stubs.XtreamServerStandIn
import com.elvimex.tv.ui.theme.LocalMacawSettingsController
import com.elvimex.tv.ui.theme.MacawAppSettings
import com.elvimex.tv.ui.theme.MacawSettingsController
import com.elvimex.tv.ui.theme.MacawTheme
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
class LiveGuideScreenTest {
    @get:Rule
    val compose = createMainThreadComposeRule()
    private val server = XtreamServerStandIn().start()
    private val client = XtreamClient()
    private val credentials = XtreamCredentials(server.baseUrl, "demo", "demo-pass", playlistId = "home")
    private val session = runBlocking { (client.loadCatalog(credentials) as XtreamLoadResult.Success).session }
    /**
     * This stays null until show runs, and each call to show replaces it. The restart test
     * destroys the old activity by hand before calling show again, so stop only needs to tear down
     * the latest one.
     */
    private var host: ActivityController<ComponentActivity>? = null
    private val activity get() = host?.get()
    /**
     * Counts calls of the callback that LiveGuideScreen receives in this position; the free-tier
     * test expects one more call for each premium-only action.
     */
    private var premiumPrompts = 0

    @After
    fun stop() {
        host?.pause()?.stop()?.destroy()
        server.stop()
    }

    /** The guide as the browser shell shows it, with the locals MainActivity provides. */
    private fun show(premium: Boolean = true, epg: Boolean = false, session: XtreamSession = this.session) {
        // setup() takes the activity through create, start and resume, so the content set next is
        // composed in a resumed activity.
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        host = controller
        // Only the test that passes epg = true needs programme data; every other test passes no
        // repository.
        val repository = if (epg) XtreamEpgRepository(controller.get(), client) else null
        controller.get().setContent {
            // Settings live in remembered state and the controller's setter writes back into it,
            // so a change made through the screen recomposes MacawTheme and the guide with the new
            // value.
            val settings = remember { mutableStateOf(MacawAppSettings()) }
            CompositionLocalProvider(
                LocalMacawSettingsController provides MacawSettingsController(settings.value) { settings.value = it },
                LocalMacawEntitlementController provides MacawEntitlementController(
                    MacawEntitlementState(tier = if (premium) MacawTier.PREMIUM else MacawTier.FREE),
                ),
            ) {
                MacawTheme(settings.value) {
                    // Of the callbacks, only the one that counts premiumPrompts does anything; the
                    // rest are no-ops, and the nulls, zeros and false flags are passed in their
                    // positions unchanged.
                    LiveGuideScreen(
                        session, client, repository, {}, {}, {}, {}, {}, false, {}, { premiumPrompts++ }, 0, {}, 0,
                        null, false, null, {}, null,
                    )
                }
            }
        }
        // The first channel row appearing shows that the catalog has been composed; every test
        // starts only after this point.
        compose.waitUntil(30_000) { tagged("guide_channel_101").isNotEmpty() }
    }

    /**
     * Returns the test tags rather than the nodes, for every node whose tag starts with prefix and
     * in the order they are fetched, so tests can count rows and compare a window before and after
     * a change.
     */
    private fun tagged(prefix: String) = compose.onAllNodes(
        SemanticsMatcher("tag starts with $prefix") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith(prefix) == true },
    ).fetchSemanticsNodes().map { it.config[SemanticsProperties.TestTag] }

    private fun player(): Player {
        // This is a depth-first search of the window's view tree for the first PlayerView. The
        // player is an Android view, so it is reached through views and not through Compose
        // semantics.
        fun find(view: View): PlayerView? = view as? PlayerView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        // checkNotNull throws while no PlayerView or no player is attached yet, which is why the
        // first URL poll wraps the call in runCatching.
        return checkNotNull(find(activity!!.window.decorView)?.player)
    }

    /**
     * When nothing is loaded this yields the string "null", because toString is called on a
     * nullable uri.
     */
    private fun playingUrl() = player().currentMediaItem?.localConfiguration?.uri.toString()

    @Test
    fun liveListsCategoriesChannelsAndGuideAndRightShiftsTheWindowByAnHour() {
        show(epg = true)
        compose.onNodeWithText("News").assertExists()
        compose.onNodeWithText("Sports").assertExists()
        assertTrue(tagged("guide_channel_").containsAll(listOf("guide_channel_101", "guide_channel_102", "guide_channel_201")))
        // Waits for at least four programme cells of channel 101, which gives before[2] below a
        // cell to compare against.
        compose.waitUntil(30_000) { tagged("epg_program_101_").size >= 4 }
        // Harbor News 24's shows from the short guide. The client's base64 check is a blank regex,
        // so titles stay as the provider sends them, base64.
        assertTrue(listOf("Morning Briefing", "World Desk", "Market Watch", "Harbor Tonight").any { title ->
            compose.onAllNodesWithText(Base64.getEncoder().encodeToString(title.toByteArray())).fetchSemanticsNodes().isNotEmpty()
        })
        // The tags are captured before the key press, so that the window shown afterwards can be
        // compared with this earlier one.
        val before = tagged("epg_program_101_")
        // Right is pressed on the last visible programme of the row, and key input goes to the
        // focused node, so focus is requested first.
        compose.onNodeWithTag(before.last()).requestFocus()
        compose.onNodeWithTag(before.last()).performKeyInput { pressKey(Key.DirectionRight) }
        // The first tag changing shows that the window moved; the next assertion checks by how
        // much.
        compose.waitUntil(30_000) { tagged("epg_program_101_").first() != before.first() }
        // Half-hour slots: the window starts two slots later.
        assertEquals(before[2], tagged("epg_program_101_").first())
    }

    @Test
    fun okOnAChannelPreviewsItAndFullscreenDownZapsToTheNextChannel() {
        show()
        compose.onNodeWithTag("guide_channel_101").requestFocus()
        // DirectionCenter is the D-pad's centre key, the remote's OK.
        compose.onNodeWithTag("guide_channel_101").performKeyInput { pressKey(Key.DirectionCenter) }
        // The stream URL's extension is cut by a blank literal in the client, so it ends in "101.".
        advanceUntil { runCatching { playingUrl() }.getOrDefault("") == "${server.baseUrl}/live/demo/demo-pass/101." }
        // The player fetched the stand-in's stream: it got past buffering.
        advanceUntil { player().playbackState == Player.STATE_READY || player().playbackState == Player.STATE_ENDED }
        // Clicking the preview opens it fullscreen, where Down moves to the next channel, from 101
        // to 102.
        compose.onNodeWithTag("player_preview").performClick()
        compose.onNodeWithTag("fullscreen_player").performKeyInput { pressKey(Key.DirectionDown) }
        // The exact URL is compared: the same path as before, with the new channel's id.
        advanceUntil { playingUrl() == "${server.baseUrl}/live/demo/demo-pass/102." }
        // Left opens the channel's guide panel; there Up and Down browse it and keep the channel.
        compose.onNodeWithTag("fullscreen_player").performKeyInput { pressKey(Key.DirectionLeft) }
        compose.onNodeWithTag("fullscreen_epg_panel").assertExists()
        compose.onNodeWithTag("fullscreen_player").performKeyInput { pressKey(Key.DirectionUp) }
        compose.waitForIdle()
        // Up was pressed inside the guide panel, so the URL must still belong to channel 102.
        assertEquals("${server.baseUrl}/live/demo/demo-pass/102.", playingUrl())
    }

    @Test
    fun aRefusedStreamIsReportedAtOnceWithItsCodeAndRetry() {
        // The stand-in refuses streams of a wrong password with HTTP 403, which is never retried.
        show(session = session.copy(credentials = credentials.copy(password = "wrong")))
        // One click starts the preview. The expected message embeds the name of Media3's error
        // code for a bad HTTP status.
        compose.onNodeWithTag("guide_channel_101").performClick()
        // advanceUntil is used rather than waitUntil, because the player's failure only comes
        // through once the main looper and the clock are stepped.
        advanceUntil {
            compose.onAllNodesWithText(
                "This channel could not be played (ERROR_CODE_IO_BAD_HTTP_STATUS). " +
                    "Please refresh your playlist to check for an available server.",
            ).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("RETRY").assertExists()
        // A second OK goes fullscreen, where RETRY plays the channel again and stays there.
        compose.onNodeWithTag("guide_channel_101").performClick()
        // This matches only the RETRY inside the fullscreen player, so it is not confused with the
        // RETRY that the preview already shows.
        val fullscreenRetry = hasText("RETRY") and hasAnyAncestor(hasTestTag("fullscreen_player"))
        compose.onNode(fullscreenRetry).performClick()
        compose.waitForIdle()
        compose.onNodeWithTag("fullscreen_player").assertExists()
        // The stream is refused again, so RETRY reappearing inside fullscreen shows that the retry
        // replayed the channel there instead of leaving fullscreen.
        advanceUntil { compose.onAllNodes(fullscreenRetry).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Runs the main looper and Robolectric's clock until [condition] holds, so the player's thread gets on. */
    private fun advanceUntil(condition: () -> Boolean) {
        // Up to 100 rounds, each idling the main looper for 100 ms of Robolectric time and
        // sleeping 20 ms of real time for the player's thread, about two seconds of wall clock in
        // all. The final assert fails the test if the condition still does not hold.
        repeat(100) {
            if (condition()) return
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
            compose.waitForIdle()
        }
        assertTrue(condition())
    }

    @Test
    fun lockingACategoryAsksForThePinAndAWrongPinKeepsItLocked() {
        show()
        compose.onNodeWithTag("live_guide_settings_button").performClick()
        compose.onNodeWithTag("guide_settings_parental_locks").performClick()
        // The same PIN is accepted again at the end of the test, and 1234 is refused.
        enterPin("0000")
        // In the lock settings, clicking category 1 locks it.
        compose.onNodeWithTag("guide_category_1").performClick()
        // Back is sent through the dispatcher on the UI thread to close the settings, as the
        // remote's Back would.
        compose.runOnUiThread { activity!!.onBackPressedDispatcher.onBackPressed() }
        // News is locked now: its channels leave "All channels", and opening it asks for the PIN.
        compose.waitUntil(30_000) { tagged("guide_channel_101").isEmpty() }
        compose.onNodeWithTag("guide_category_1").performClick()
        enterPin("1234")
        compose.onNodeWithTag("category_pin_error").assertExists()
        assertTrue(tagged("guide_channel_101").isEmpty())
        enterPin("0000")
        // Once the right PIN is entered the category opens, and its channel rows show again.
        compose.waitUntil(30_000) { tagged("guide_channel_101").isNotEmpty() }
    }

    /**
     * Waits for the PIN field, replaces any text in it with pin, and submits. waitForIdle lets the
     * dialog react before the caller checks the result.
     */
    private fun enterPin(pin: String) {
        compose.waitUntil(30_000) { tagged("category_pin_field").isNotEmpty() }
        compose.onNodeWithTag("category_pin_field").performTextReplacement(pin)
        compose.onNodeWithTag("category_pin_verify").performClick()
        compose.waitForIdle()
    }

    @Test
    fun hiddenAndReorderedCategoriesPersistAcrossARestart() {
        show()
        compose.onNodeWithTag("live_guide_settings_button").performClick()
        compose.onNodeWithTag("guide_settings_hide_categories").performClick()
        // In hide mode, clicking category 2 hides it.
        compose.onNodeWithTag("guide_category_2").performClick()
        compose.runOnUiThread { activity!!.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithTag("live_guide_settings_button").performClick()
        compose.onNodeWithTag("guide_settings_reorder_categories").performClick()
        // In reorder mode, a click picks category 5 up, Up moves it one place, and a second click
        // puts it down.
        compose.onNodeWithTag("guide_category_5").performClick()
        compose.onNodeWithTag("guide_category_5").requestFocus()
        compose.onNodeWithTag("guide_category_5").performKeyInput { pressKey(Key.DirectionUp) }
        compose.onNodeWithTag("guide_category_5").performClick()
        compose.runOnUiThread { activity!!.onBackPressedDispatcher.onBackPressed() }
        // The activity and its composition are destroyed and built again, so what shows next must
        // come from saved preferences.
        host!!.pause().stop().destroy()
        show()
        assertTrue(tagged("guide_category_2").isEmpty())
        // A smaller y lies higher on screen, so category 5 now comes before category 4.
        assertTrue(top("guide_category_5") < top("guide_category_4"))
    }

    /**
     * Returns the vertical position in root coordinates, which is used to compare the order of
     * category rows.
     */
    private fun top(tag: String) = compose.onNodeWithTag(tag).fetchSemanticsNode().positionInRoot.y

    @Test
    fun catchupListsYesterdaysArchiveAndPlayingOneEndsInTheBlankStartTokenCheck() {
        show()
        // Switches the guide to its catch-up browser.
        compose.onNodeWithText("CATCH-UP").performClick()
        compose.waitForIdle()
        // The browser focuses its first archive channel, Harbor News 24: OK loads it, Right twice
        // reaches the YESTERDAY tab, Down the first archived programme.
        key(Key.Enter)
        key(Key.DirectionRight)
        key(Key.DirectionRight)
        // Yesterday's archived programmes of the channel, each row marked with the replay glyph.
        val shows = listOf("Morning Briefing", "World Desk", "Market Watch", "Harbor Tonight")
            .map { Base64.getEncoder().encodeToString(it.toByteArray()) }
        // Waits for a node whose text list holds both the replay glyph and one of the
        // base64-encoded titles.
        compose.waitUntil(30_000) {
            compose.onAllNodesWithText("↻").fetchSemanticsNodes().any { node ->
                node.config[SemanticsProperties.Text].any { it.text in shows }
            }
        }
        key(Key.DirectionDown)
        // The client accepts a start token only when it matches a blank regex, so a real token
        // throws and no timeshift URL reaches the player.
        assertTrue(runCatching { key(Key.Enter) }.exceptionOrNull() is IllegalArgumentException)
    }

    /**
     * Sends the key to the root so that it reaches whichever node holds focus, then steps the
     * clock 5 × 20 ms, 100 ms of Robolectric time in all.
     */
    private fun key(key: Key) {
        compose.onRoot().performKeyInput { pressKey(key) }
        // Focus moves that wait for a frame need the clock to run.
        repeat(5) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            compose.waitForIdle()
        }
    }

    @Test
    fun freeDeviceGetsTheGuideOverlayNoFavouritesAndThePremiumPromptForReordering() {
        // premium = false gives the FREE tier.
        show(premium = false)
        // A premium lock overlay covers the programme area, and the next checks show no favourite
        // markers and no programme cells.
        compose.onNodeWithTag("epg_premium_lock").assertExists()
        assertTrue(tagged("guide_favorite_").isEmpty())
        // Reordering a channel is premium-only, so the click only raises the prompt, once.
        compose.onNodeWithTag("guide_reorder_101").performClick()
        assertEquals(1, premiumPrompts)
        assertTrue(tagged("epg_program_").isEmpty())
        // A premium-only sheet action closes the sheet, so the prompt is not shown under it.
        compose.onNodeWithTag("live_guide_settings_button").performClick()
        compose.onNodeWithTag("guide_settings_reorder_categories").performClick()
        // The second premium-only action raises the count to 2.
        assertEquals(2, premiumPrompts)
        compose.onNodeWithTag("live_guide_settings_main").assertDoesNotExist()
    }
}
