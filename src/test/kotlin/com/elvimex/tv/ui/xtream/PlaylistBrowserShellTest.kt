/*
 * Launches the real MainActivity against two local servers started once for the class, one
 * answering as the Macaw backend and one as an Xtream server. Every test first saves a single
 * active playlist through openBrowser, picks it in the startup chooser and waits for the guide. It
 * then works through test tags and visible text. Where the app syncs, results are checked twice:
 * in the local PlaylistCredentialsStore and in the portal's copy, fetched by bootstrapping the
 * registered device identity.
 */
package com.elvimex.tv.ui.xtream

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.elvimex.tv.MainActivity
import com.elvimex.tv.createMainThreadComposeRule
import com.elvimex.tv.data.backend.DeviceBootstrapResult
import com.elvimex.tv.data.backend.MacawBackendClient
import com.elvimex.tv.data.backend.MacawDeviceIdentity
import com.elvimex.tv.data.backend.MacawDeviceIdentityStore
import com.elvimex.tv.data.xtream.EpgSourceMode
import com.elvimex.tv.data.xtream.PlaylistCredentialsStore
import com.elvimex.tv.data.xtream.PlaylistServerConfiguration
import com.elvimex.tv.data.xtream.PlaylistServerSlot
import com.elvimex.tv.stubs.AndroidKeyStoreStandIn
import com.elvimex.tv.stubs.MacawBackendStandIn
import com.elvimex.tv.stubs.ShadowOsRename
import com.elvimex.tv.stubs.XtreamServerStandIn
import com.elvimex.tv.ui.theme.MacawAppSettingsRepository
import com.elvimex.tv.ui.theme.MacawLanguage
import com.elvimex.tv.ui.theme.MacawThemeChoice
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The browser's settings, premium and refresh jobs through MainActivity, as MacawApp joins them,
// for a free device whose one saved playlist is chosen at start.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = [ShadowOsRename::class])
class PlaylistBrowserShellTest {
    @get:Rule
    val compose = createMainThreadComposeRule()
    /**
     * Both are getters, so every read builds a new instance that sees whatever the app has written
     * to storage by then.
     */
    private val context get() = ApplicationProvider.getApplicationContext<Application>()
    private val store get() = PlaylistCredentialsStore(context)

    /**
     * WorkManager's test instance is installed before each test, ahead of any launch, so work the
     * app enqueues has a manager to go to.
     */
    @Before
    fun setUp() = WorkManagerTestInitHelper.initializeTestWorkManager(context)

    /**
     * Polls for up to 30 seconds until at least one node carries the tag; it does not check that
     * only one does.
     */
    private fun waitFor(tag: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Matches by substring, so a status such as "12 channels" is found even when it is part of a
     * longer text.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waiting first covers screens that are still loading. waitForIdle after the click lets the
     * resulting recomposition settle before the next step looks for its tag.
     */
    private fun click(tag: String) {
        waitFor(tag)
        compose.onNodeWithTag(tag).performClick()
        compose.waitForIdle()
    }

    /**
     * performTextReplacement swaps the whole field contents, unlike performTextInput, which adds
     * to them. So text left from an earlier try, such as the wrong PIN, never mixes with the new
     * one.
     */
    private fun type(tag: String, text: String) {
        waitFor(tag)
        compose.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.RequestFocus)
        compose.onNodeWithTag(tag).performTextReplacement(text)
    }

    private fun openBrowser(pinConfigured: Boolean = false): ActivityScenario<MainActivity> {
        store.upsertConfiguration(
            PlaylistServerConfiguration("demo", "Demo", xtream.baseUrl, username = "demo", password = "demo-pass", pinConfigured = pinConfigured),
            makeActive = true,
        )
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor("startup_playlist_chooser")
        compose.onNodeWithText("Demo").performClick()
        click("startup_playlist_connect_demo")
        waitFor("guide_category_list")
        return scenario
    }

    /**
     * Without a PIN, playlist_edit_demo opens the option menu at once, so this path only works
     * with openBrowser's default; with a PIN the prompt comes first.
     */
    private fun openPlaylistOption(option: String) {
        click("settings_top")
        click("settings_playlists")
        click("playlist_edit_demo")
        click(option)
    }

    // The portal as this device sees it, once MacawApp has registered the device.
    private fun portal(): Pair<MacawBackendClient, MacawDeviceIdentity> {
        // Each loadOrCreate reads the store again, so the wait ends once the app marks the device
        // registered, and the identity returned below is that registered one.
        compose.waitUntil(30_000) { MacawDeviceIdentityStore(context).loadOrCreate().registered }
        return MacawBackendClient(MacawDeviceIdentityStore(context), backend.url) to MacawDeviceIdentityStore(context).loadOrCreate()
    }

    /**
     * Reads the portal's copy of this device's playlists; a bootstrap that is not Success fails
     * the test through the cast.
     */
    private fun portalPlaylists() = portal().let { (client, identity) -> (client.bootstrap(identity) as DeviceBootstrapResult.Success).playlists }

    @Test
    fun lightThemeAndSpanishAreSavedTranslateAndSurviveARestart() {
        val first = openBrowser()
        click("settings_top")
        click("settings_theme")
        click("settings_theme_1")
        click("settings_back")
        click("settings_language")
        click("settings_language_2")
        // Theme index 1 and language index 2 give LIGHT and SPANISH, as asserted below. The
        // Spanish heading is awaited so the choice has taken effect before the repository is read.
        waitForText("IDIOMA")
        val settings = MacawAppSettingsRepository(context).load()
        assertEquals(MacawThemeChoice.LIGHT to MacawLanguage.SPANISH, settings.theme to settings.language)

        // A restarted app reads both choices back.
        first.close()
        openBrowser()
        click("settings_top")
        compose.onNodeWithText("AJUSTES").assertExists()
        compose.onNodeWithText("Macaw claro").assertExists()
    }

    @Test
    fun playlistIsEditedBehindItsPinSyncedAndDeleted() {
        openBrowser(pinConfigured = true)
        val (client, identity) = portal()
        val demo = store.loadConfiguration()!!
        // The playlist is uploaded with PIN 1234, which is why the prompt below rejects 9999 and
        // accepts 1234.
        assertEquals(true, client.uploadPlaylist(identity, demo, null, "1234", true).uploaded)
        click("settings_top")
        click("settings_playlists")
        click("playlist_edit_demo")
        type("playlist_pin_field", "9999")
        click("playlist_pin_verify")
        waitForText("Incorrect playlist PIN.")
        compose.onNodeWithTag("playlist_edit_options").assertDoesNotExist()

        type("playlist_pin_field", "1234")
        click("playlist_pin_verify")
        // The menu takes focus, so a remote reaches its actions.
        compose.waitUntil(30_000) { runCatching { compose.onNodeWithTag("playlist_option_edit").assertIsFocused() }.isSuccess }
        click("playlist_option_edit")
        type("editor_name", "Demo TV")
        click("editor_save")
        waitForText("Playlist updated successfully.")
        // The rename must reach both the local store and the portal.
        assertEquals("Demo TV", store.loadConfigurations().single().name)
        assertEquals(listOf("Demo TV"), portalPlaylists().map { it.name })

        click("playlist_remove_demo")
        click("playlist_remove_confirm")
        // The store is polled rather than checked once, so removal work still running after the
        // click can finish before the portal copy is expected empty.
        compose.waitUntil(30_000) { store.loadConfigurations().isEmpty() }
        assertEquals(emptyList<PlaylistServerConfiguration>(), portalPlaylists())
    }

    @Test
    fun serverIsTestedReserveSavedAndActivatedWhileAutomaticSelectionIsPremium() {
        openBrowser()
        val reserve = xtream.baseUrl + "/reserve"
        openPlaylistOption("playlist_option_servers")
        type("server_url_reserve_1", reserve)
        click("server_test_reserve_1")
        // single() requires exactly one status node; its Text values are joined and polled until
        // they read AVAILABLE.
        compose.waitUntil(30_000) {
            compose.onAllNodesWithTag("server_status_reserve_1").fetchSemanticsNodes().single().config
                .getOrNull(SemanticsProperties.Text)?.joinToString() == "AVAILABLE"
        }

        click("server_save_urls")
        waitForText("Server URLs saved and synced to the portal.")
        assertEquals(reserve, store.loadConfiguration()?.reserveUrl1)
        assertEquals(listOf(reserve), portalPlaylists().map { it.reserveUrl1 })

        click("server_use_reserve_1")
        waitForText("Demo is now active.")
        assertEquals(PlaylistServerSlot.RESERVE_1, store.loadConfiguration()?.activeSlot)

        // On a free device automatic selection opens the premium dialog instead, and the stored
        // flag stays false.
        click("server_automatic_selection")
        waitFor("premium_purchase_dialog")
        assertFalse(store.loadConfiguration()!!.automaticServerSelectionEnabled)
    }

    @Test
    fun externalGuideIsValidatedSavedRefreshedAndItsStatusShown() {
        openBrowser()
        val guideUrl = xtream.baseUrl + "/xmltv.php?username=demo&password=demo-pass"
        openPlaylistOption("playlist_option_guide")
        click("epg_source_external")
        type("epg_url", guideUrl)
        click("epg_validate")
        // Validating refreshes the guide from the URL and shows its status; the source is saved.
        waitForText("12 channels")
        // Waits for the switching notice to clear, then expects no settings_message, so the change
        // ended without a message.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Switching guide source...").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithTag("settings_message").assertDoesNotExist()
        assertEquals(EpgSourceMode.EXTERNAL to guideUrl, store.loadConfiguration()!!.let { it.epgSourceMode to it.externalEpgUrl })
        assertEquals(listOf(guideUrl), portalPlaylists().map { it.externalEpgUrl })

        click("epg_refresh")
        // The button is polled until it reports enabled; then no message may show and the status
        // must still read 12 channels.
        compose.waitUntil(30_000) { runCatching { compose.onNodeWithTag("epg_refresh").assertIsEnabled() }.isSuccess }
        compose.onNodeWithTag("settings_message").assertDoesNotExist()
        compose.onNodeWithText("12 channels").assertExists()
    }

    // MY LIST and SEARCH are checked in MacawAppTest, automatic server selection above.
    @Test
    fun colourfulEpgShowsThePremiumDialogOnAFreeDevice() {
        openBrowser()
        click("live_guide_settings_button")
        // The guide settings sheet is taller than this screen, so its rows are pressed by action.
        compose.onNodeWithText("GUIDE LAYOUT").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("COLORFUL EPG").performSemanticsAction(SemanticsActions.OnClick)
        // A free device gets the premium dialog instead of the colourful layout, and its close
        // button dismisses it.
        waitFor("premium_purchase_dialog")
        click("premium_purchase_close")
        compose.onNodeWithTag("premium_purchase_dialog").assertDoesNotExist()
    }

    @Test
    fun refreshServersShowsTheResult() {
        openBrowser()
        click("refresh_servers_top")
        waitForText("Servers have been refreshed successfully.")
        compose.onNodeWithTag("playlist_refresh_progress_dialog").assertDoesNotExist()
    }

    companion object {
        private lateinit var backend: MacawBackendStandIn
        private lateinit var xtream: XtreamServerStandIn

        // The app's backend URL setting names the stand-in.
        @JvmStatic
        @BeforeClass
        fun startStandIns() {
            backend = MacawBackendStandIn().start()
            xtream = XtreamServerStandIn().start()
            System.setProperty("macaw.backend.url", backend.url)
            // install() clears keys left by an earlier class and registers the in-memory provider
            // before the app asks for its key store.
            AndroidKeyStoreStandIn.install()
        }

        @JvmStatic
        @AfterClass
        fun stopStandIns() {
            backend.stop()
            xtream.stop()
        }
    }
}
