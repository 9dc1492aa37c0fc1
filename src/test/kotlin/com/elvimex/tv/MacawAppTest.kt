package com.elvimex.tv

import android.app.Application
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.elvimex.tv.data.backend.MacawDeviceIdentityStore
import com.elvimex.tv.data.xtream.PlaylistCredentialsStore
import com.elvimex.tv.data.xtream.PlaylistServerConfiguration
import com.elvimex.tv.stubs.AndroidKeyStoreStandIn
import com.elvimex.tv.stubs.MacawBackendStandIn
import com.elvimex.tv.stubs.ShadowOsRename
import com.elvimex.tv.stubs.XtreamServerStandIn
import com.elvimex.tv.ui.theme.MacawAppSettingsRepository
import com.elvimex.tv.ui.theme.MacawLanguage
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A plain Application: MacawApplication's crash handler and diagnostics are installed once per
// process and would reach into the other test classes.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = [ShadowOsRename::class])
class MacawAppTest {
    /**
     * The rule from createMainThreadComposeRule opens no activity of its own, so each test starts
     * MainActivity itself through ActivityScenario.
     */
    @get:Rule
    val rule = createMainThreadComposeRule()
    private val context get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Puts WorkManager in test mode for each test's Application, before launch() can reach it.
     */
    @Before
    fun setUp() = WorkManagerTestInitHelper.initializeTestWorkManager(context)

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    /**
     * Polls for up to 30 seconds until at least one node carries the tag, and fails the test with
     * a timeout if none appears. It checks only that the node exists, not that it is shown or
     * enabled.
     */
    private fun waitFor(tag: String) =
        rule.waitUntil(30_000) { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    // Device setup once registration and bootstrap are done (its buttons are enabled then).
    private fun deviceSetupReady() {
        waitFor("device_setup_screen")
        // assertIsEnabled throws while the button is disabled or missing, so runCatching turns it
        // into the boolean that waitUntil polls.
        rule.waitUntil(30_000) { runCatching { rule.onNodeWithTag("device_setup_sign_in").assertIsEnabled() }.isSuccess }
    }

    @Test
    fun firstStartRegistersTheDeviceAndShowsItsId() {
        launch()
        deviceSetupReady()
        // The identity is read back from the store that registration wrote to, so this is the id
        // the screen should show. The !! fails the test if no id was stored.
        val deviceId = MacawDeviceIdentityStore(context).loadOrCreate().deviceId!!
        rule.onNodeWithTag("device_setup_id").assertExists()
        rule.onNodeWithText(deviceId).assertExists()
    }

    private fun connectManually(password: String) {
        launch()
        deviceSetupReady()
        rule.onNodeWithTag("device_setup_manual").performClick()
        // A TV field takes text while it is being edited, which focus starts.
        for ((tag, text) in listOf("playlist_name_field" to "Stand-in", "server_field" to xtream.baseUrl, "username_field" to "demo", "password_field" to password)) {
            rule.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.RequestFocus)
            rule.onNodeWithTag(tag).performTextInput(text)
        }
        rule.onNodeWithTag("connect_button").performClick()
    }

    @Test
    fun manualSetupLoadsTheLiveCatalogAndRemovingThePlaylistReturnsToDeviceSetup() {
        connectManually("demo-pass")
        waitFor("guide_category_list")
        rule.onNodeWithTag("top_tab_live").assertExists()
        // single() also asserts that the connection saved exactly one playlist, and its playlistId
        // builds the remove button's tag below.
        val playlist = PlaylistCredentialsStore(context).loadConfigurations().single()
        assertEquals("Stand-in", playlist.name)

        // Removing it, the only playlist (kept on this device alone), ends its session: device setup shows again.
        for (tag in listOf("settings_top", "settings_playlists", "playlist_remove_${playlist.playlistId}", "playlist_remove_confirm")) {
            // Each step waits for its tag first, because the target only appears after the
            // previous click has taken effect.
            waitFor(tag)
            rule.onNodeWithTag(tag).performClick()
        }
        waitFor("device_setup_screen")
        rule.onNodeWithText("No playlist has been added yet. Add one on the website, then check again.").assertExists()
        rule.onNodeWithTag("guide_category_list").assertDoesNotExist()
        assertTrue(PlaylistCredentialsStore(context).loadConfigurations().isEmpty())
    }

    @Test
    fun aWrongPasswordShowsTheErrorOnTheForm() {
        connectManually("wrong-pass")
        waitFor("connection_error")
        // The error is expected on the setup form itself, with no move on to the guide.
        rule.onNodeWithTag("playlist_setup_screen").assertExists()
    }

    @Test
    fun signInLeadsToTheDeviceChooserWhereRestoreTransferAndSeatAreRefused() {
        launch()
        deviceSetupReady()
        val deviceId = MacawDeviceIdentityStore(context).loadOrCreate().deviceId!!
        // Paid seats only a test can give: one this device holds, one free to take.
        backend.addSeat("viewer@example.com", "lifetime", deviceId)
        val seatId = backend.addSeat("viewer@example.com", "lifetime")
        // Requests recorded before sign-in are counted here, so the loop and the final check see
        // only the licence calls this test triggers.
        val before = backend.licenceRequests.size
        rule.onNodeWithTag("device_setup_sign_in").performClick()
        rule.onNodeWithTag("account_email").performTextInput("viewer@example.com")
        rule.onNodeWithTag("account_password").performTextInput("secret-1")
        rule.onNodeWithTag("account_change_mode").performClick()
        rule.onNodeWithTag("account_submit").performClick()
        waitFor("account_device_chooser")
        rule.onNodeWithText("viewer@example.com").assertExists()
        rule.onNodeWithText("$deviceId  •  android-tv  •  LIFETIME").assertExists()
        val actions = listOf(
            listOf("RESTORE PREMIUM DEVICE", "CONFIRM PREMIUM RESTORE"),
            listOf("TRANSFER PREMIUM TO NEW DEVICE", "CONFIRM TRANSFER"),
            listOf("USE THIS SEAT ON THIS DEVICE"),
        )
        // Restore and transfer each need a confirm click, while seat activation needs one. Each
        // pass waits for index + 1 new requests, so pass 0 waits for one new request, pass 1 for
        // two and pass 2 for three.
        for ((index, clicks) in actions.withIndex()) {
            clicks.forEach { rule.onNodeWithText(it).performClick() }
            // The chooser is busy until the refusal comes back.
            rule.waitUntil(30_000) {
                backend.licenceRequests.size > before + index && runCatching { rule.onNodeWithText(clicks[0]).assertIsEnabled() }.isSuccess
            }
            rule.onNodeWithTag("account_device_message").assertTextEquals(MacawBackendStandIn.LICENCE_REFUSED)
        }
        // Each recorded request is reduced to its last path segment and the value under the first
        // key of its JSON body. For example, a request to …/restore whose body holds the device id
        // becomes "restore" to deviceId.
        val sent = backend.licenceRequests.drop(before).map { (path, body) -> path.substringAfterLast('/') to body.getString(body.keys().next()) }
        // The order follows the loop: restore and transfer name this device, while seat activation
        // names the free seat that addSeat returned.
        assertEquals(listOf("restore" to deviceId, "transfer" to deviceId, "activate-seat" to seatId), sent)
    }

    @Test
    fun savedPlaylistsAreOfferedAtStartAndTheChosenOneReconnects() {
        val store = PlaylistCredentialsStore(context)
        // "home" is saved as the active playlist. "cabin" is saved without makeActive, under a
        // /reserve path on the same server.
        store.upsertConfiguration(
            PlaylistServerConfiguration("home", "Home", xtream.baseUrl, username = "demo", password = "demo-pass"),
            makeActive = true,
        )
        store.upsertConfiguration(
            PlaylistServerConfiguration("cabin", "Cabin", "${xtream.baseUrl}/reserve", username = "demo", password = "demo-pass"),
        )
        launch()
        waitFor("startup_playlist_chooser")
        // Macaw Free keeps only the active playlist: the other one is locked.
        rule.onNodeWithText("Cabin").performClick()
        rule.onNodeWithTag("startup_playlist_connect_cabin").assertIsNotEnabled()
        rule.onNodeWithText("Home").performClick()
        rule.onNodeWithTag("startup_playlist_connect_home").performClick()
        waitFor("guide_category_list")
    }

    // One saved playlist, chosen at start: the browser opens on it.
    private fun openBrowser(): ActivityScenario<MainActivity> {
        PlaylistCredentialsStore(context).upsertConfiguration(
            PlaylistServerConfiguration("home", "Home", xtream.baseUrl, username = "demo", password = "demo-pass"),
            makeActive = true,
        )
        val scenario = launch()
        waitFor("startup_playlist_chooser")
        rule.onNodeWithText("Home").performClick()
        rule.onNodeWithTag("startup_playlist_connect_home").performClick()
        waitFor("guide_category_list")
        return scenario
    }

    @Test
    fun theBrowserOpensOnLiveAndTheTopBarSwitchesSections() {
        val scenario = openBrowser()
        rule.onNodeWithTag("top_tab_movies").performClick()
        waitFor("movies_screen")
        rule.onNodeWithTag("top_tab_series").performClick()
        // The series section's own live tab leads back to the live guide.
        waitFor("series_tab_live")
        rule.onNodeWithTag("series_tab_live").performClick()
        waitFor("guide_category_list")
        // A short Back on a previewed channel (the guide's Back-hold shortcut) ends the app.
        waitFor("guide_channel_101")
        rule.onNodeWithTag("guide_channel_101").performClick()
        rule.waitForIdle()
        // Both key events go straight to the activity on the main thread, so Back passes through
        // the app's own key handling. isFinishing is checked after idling, inside onActivity.
        scenario.onActivity { activity ->
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            rule.waitForIdle()
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun searchAndMyListShowThePremiumDialogOnAFreeDevice() {
        openBrowser()
        // On a free device, each of these two entries must raise the premium dialog, and closing
        // the dialog must remove it before the next entry is tried.
        for (tab in listOf("search_top", "top_tab_my_list")) {
            rule.onNodeWithTag(tab).performClick()
            waitFor("premium_purchase_dialog")
            rule.onNodeWithTag("premium_purchase_close").performClick()
            rule.waitUntil(20_000) { rule.onAllNodesWithTag("premium_purchase_dialog").fetchSemanticsNodes().isEmpty() }
        }
        // Once both dialogs are closed, the live guide is still the screen in place.
        rule.onNodeWithTag("guide_category_list").assertExists()
    }

    @Test
    fun changePlaylistKeepsTheSessionOnAnErrorAndConnectsTheNewAccount() {
        openBrowser()
        rule.onNodeWithTag("top_tab_movies").performClick()
        waitFor("change_playlist_top")
        rule.onNodeWithTag("change_playlist_top").performClick()
        waitFor("playlist_setup_screen")
        // A refused password is entered first, then the accepted one, in the same form.
        // performTextReplacement overwrites the previous pass's text, where performTextInput would
        // add to it.
        for (password in listOf("wrong-pass", "demo-pass")) {
            for ((tag, text) in listOf("playlist_name_field" to "Cabin", "server_field" to xtream.baseUrl, "username_field" to "demo", "password_field" to password)) {
                rule.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.RequestFocus)
                rule.onNodeWithTag(tag).performTextReplacement(text)
            }
            rule.onNodeWithTag("connect_button").performClick()
            if (password == "wrong-pass") {
                waitFor("connection_error")
                // A failed connection leaves the current session in place, so the movies screen is
                // still present behind the form.
                rule.onNodeWithTag("movies_screen").assertExists()
            } else {
                waitFor("guide_category_list")
            }
        }
        rule.onNodeWithTag("playlist_setup_screen").assertDoesNotExist()
        // The stored configuration read back names the new account, which shows the successful
        // connect replaced "Home".
        assertEquals("Cabin", PlaylistCredentialsStore(context).loadConfiguration()?.name)
    }

    @Test
    fun aLanguageChosenInSettingsIsSavedThenRestylesTheScreen() {
        openBrowser()
        rule.onNodeWithTag("settings_top").performClick()
        waitFor("settings_language")
        rule.onNodeWithTag("settings_language").performClick()
        // The test expects the third option to be Spanish. It waits for the Spanish heading
        // "IDIOMA", then reads the saved settings.
        waitFor("settings_language_2")
        rule.onNodeWithTag("settings_language_2").performClick()
        rule.waitUntil(20_000) { rule.onAllNodesWithText("IDIOMA").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(MacawLanguage.SPANISH, MacawAppSettingsRepository(context).load().language)
    }

    @Test
    fun backAtTheTopLevelFinishesTheActivity() {
        // With no playlist stored, the app stops at device setup, which is the top level for this
        // check.
        val scenario = launch()
        deviceSetupReady()
        scenario.onActivity { activity ->
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            rule.waitForIdle()
            assertTrue(activity.isFinishing)
        }
    }

    companion object {
        /**
         * Both are set in startStandIns before any test runs and are shared by every test in the
         * class.
         */
        private lateinit var backend: MacawBackendStandIn
        private lateinit var xtream: XtreamServerStandIn

        // The app's backend URL setting names the stand-in.
        @JvmStatic
        @BeforeClass
        fun startStandIns() {
            backend = MacawBackendStandIn().start()
            xtream = XtreamServerStandIn().start()
            System.setProperty("macaw.backend.url", backend.url)
            // Installed once for the class, before any test launches the app.
            AndroidKeyStoreStandIn.install()
        }

        @JvmStatic
        @AfterClass
        fun stopStandIns() {
            // Shuts both servers down once, after the last test.
            backend.stop()
            xtream.stop()
        }
    }
}
