package com.elvimex.tv.ui.xtream

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.work.testing.WorkManagerTestInitHelper
import com.elvimex.tv.AppVersionInfo
import com.elvimex.tv.data.backend.DeviceBootstrapResult
import com.elvimex.tv.data.backend.DeviceRegistrationResult
import com.elvimex.tv.data.backend.MacawBackendClient
import com.elvimex.tv.data.backend.MacawDeviceIdentity
import com.elvimex.tv.data.backend.MacawDeviceIdentityStore
import com.elvimex.tv.data.xtream.EpgRefreshResult
import com.elvimex.tv.data.xtream.EpgRefreshStatus
import com.elvimex.tv.data.xtream.PlaylistCredentialsStore
import com.elvimex.tv.data.xtream.PlaylistServerConfiguration
import com.elvimex.tv.data.xtream.PlaylistServerSlot
import com.elvimex.tv.data.xtream.XtreamEpgRepository
import com.elvimex.tv.entitlement.LocalMacawEntitlementController
import com.elvimex.tv.entitlement.MacawEntitlementController
import com.elvimex.tv.entitlement.MacawEntitlementRepository
import com.elvimex.tv.stubs.AndroidKeyStoreStandIn
import com.elvimex.tv.stubs.MacawBackendStandIn
import com.elvimex.tv.ui.theme.LocalMacawSettingsController
import com.elvimex.tv.ui.theme.MacawAppBackground
import com.elvimex.tv.ui.theme.MacawAppSettingsRepository
import com.elvimex.tv.ui.theme.MacawSettingsController
import com.elvimex.tv.ui.theme.MacawTheme
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import com.elvimex.tv.ConnectionTestReference
import com.elvimex.tv.EpgRefreshStep
import com.elvimex.tv.ManualRefreshAction
import com.elvimex.tv.PinCheckStep
import com.elvimex.tv.PlaylistUploadStep
import com.elvimex.tv.SaveServerUrlsLambda
import com.elvimex.tv.ServerActivationLambda
import com.elvimex.tv.applyPlaylistConfiguration
import com.elvimex.tv.epgRefreshStatusFor
import com.elvimex.tv.removePlaylistAndResetState
import com.elvimex.tv.data.xtream.EpgSourceMode
import com.elvimex.tv.data.xtream.PlaylistServerSelector
import com.elvimex.tv.data.xtream.XtreamCatalogRepository
import com.elvimex.tv.data.xtream.XtreamClient
import com.elvimex.tv.data.xtream.XtreamLoadResult
import com.elvimex.tv.data.xtream.XtreamSession
import com.elvimex.tv.stubs.XtreamServerStandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
class PlaylistServerManagerTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = stopAfter.forEach { it() }

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
    }

    // What MainActivity provides: settings and entitlement read from and saved to their stores.
    private fun host(content: @Composable () -> Unit) {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            val settingsRepository = remember { MacawAppSettingsRepository(activity) }
            var settings by remember { mutableStateOf(settingsRepository.load()) }
            CompositionLocalProvider(
                LocalMacawSettingsController provides MacawSettingsController(settings) {
                    settingsRepository.save(it)
                    settings = it
                },
                LocalMacawEntitlementController provides MacawEntitlementController(MacawEntitlementRepository(activity).load()),
            ) {
                MacawTheme(settings, content)
            }
        }
        compose.waitForIdle()
    }

    private fun click(tag: String) {
        compose.onNodeWithTag(tag).performClick()
        compose.waitForIdle()
    }

    private fun type(tag: String, text: String) {
        compose.onNodeWithTag(tag).performClick()
        compose.onNodeWithTag(tag).performTextClearance()
        compose.onNodeWithTag(tag).performTextInput(text)
        compose.waitForIdle()
    }

    @Test
    fun lightThemeAndSpanishRestyleTranslateAndSurviveARestart() {
        var background = Color.Unspecified
        val showSettings: @Composable () -> Unit = {
            background = MacawAppBackground
            PlaylistServerManager(
                null, null, emptyList(), null, null, emptySet(), {}, {}, {}, {}, { _, _, _, _ -> null }, { _, _ -> false },
                { EpgRefreshResult.Error("", EpgRefreshStatus()) }, { EpgRefreshResult.Error("", EpgRefreshStatus()) },
                { EpgRefreshStatus() }, { false }, { error("unused") }, { _, _ -> error("unused") }, { _, _ -> error("unused") },
                {}, {}, {},
            )
        }
        host(showSettings)
        val darkBackground = background
        click("settings_theme")
        click("settings_theme_1")
        click("settings_back")
        click("settings_language")
        click("settings_language_2")
        compose.onNodeWithText("LANGUAGE").assertDoesNotExist()
        compose.onNodeWithText("IDIOMA").assertExists()
        assertTrue(background != darkBackground)

        // A new activity reads the saved choices back.
        val restyled = background
        background = Color.Unspecified
        host(showSettings)
        compose.onNodeWithText("AJUSTES").assertExists()
        assertEquals(restyled, background)
    }

    // The root pieces MacawApp hands the browser, joined to the backend and Xtream stand-ins as
    // MacawApp joins them, for a free device with one saved playlist.
    private inner class Joined(pin: String?) {
        val xtream = XtreamServerStandIn().start().also { stopAfter += it::stop }
        val macaw = MacawBackendStandIn().start().also { stopAfter += it::stop }
        val backendClient = MacawBackendClient(MacawDeviceIdentityStore(context), macaw.url)
        val identity = mutableStateOf<MacawDeviceIdentity?>(
            (backendClient.register(MacawDeviceIdentityStore(context).loadOrCreate(), AppVersionInfo.label) as DeviceRegistrationResult.Success).identity,
        )
        val store = PlaylistCredentialsStore(context)
        val client = XtreamClient()
        val catalogRepository = XtreamCatalogRepository(context, client)
        val epgRepository = XtreamEpgRepository(context, client).also { stopAfter += it::close }
        val demo = PlaylistServerConfiguration("demo", "Demo", xtream.baseUrl, username = "demo", password = "demo-pass", pinConfigured = pin != null)
        val configurations = mutableStateOf(emptyList<PlaylistServerConfiguration>())
        val configuration = mutableStateOf<PlaylistServerConfiguration?>(null)
        var session = runBlocking { (catalogRepository.loadCatalog(demo.activeCredentials()) as XtreamLoadResult.Success).session }
        val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO).also { scope -> stopAfter += { scope.cancel() } }
        var premiumShown = 0
        var changePlaylist = 0

        init {
            assertTrue(backendClient.uploadPlaylist(identity.value!!, demo, null, pin, pin != null).uploaded)
            store.saveConfiguration(demo)
            configurations.value = store.loadConfigurations()
            configuration.value = store.loadConfiguration()
        }

        fun show() = host {
            val onSessionChanged: (XtreamSession) -> Unit = { session = it }
            PlaylistServerManager(
                epgRepository, configuration.value, configurations.value, null, null, emptySet(), {}, {}, {},
                { applyPlaylistConfiguration(it, store, session, epgRepository, onSessionChanged, context, configurations, configuration) },
                PlaylistUploadStep(identity, backendClient)::invoke,
                PinCheckStep(identity, backendClient)::invoke,
                EpgRefreshStep(catalogRepository, epgRepository)::invoke,
                ManualRefreshAction(epgRepository, catalogRepository),
                { epgRefreshStatusFor(it, epgRepository) ?: EpgRefreshStatus() },
                { id ->
                    removePlaylistAndResetState(
                        id, store, catalogRepository, session, epgRepository, context, identity, backendClient,
                        configurations, configuration, mutableStateOf(null), mutableStateOf(false), mutableStateOf(true),
                    )
                },
                ConnectionTestReference(client),
                ServerActivationLambda(
                    false, PlaylistServerSelector(client), catalogRepository, store, onSessionChanged, context, appScope,
                    configurations, configuration, Mutex(), MacawEntitlementController(),
                )::invoke,
                SaveServerUrlsLambda(
                    session, onSessionChanged, context, store, PlaylistServerSelector(client), identity, catalogRepository,
                    backendClient, configurations, configuration,
                )::invoke,
                { changePlaylist++ },
                { premiumShown++ },
                {},
            )
        }

        fun portalPlaylists() = (backendClient.bootstrap(identity.value!!) as DeviceBootstrapResult.Success).playlists
    }

    private val stopAfter = mutableListOf<() -> Unit>()

    private fun waitForText(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun openPlaylistOption(option: String) {
        click("settings_playlists")
        click("playlist_edit_demo")
        click(option)
    }

    @Test
    fun playlistIsEditedBehindItsPinSyncedAndDeleted() {
        val joined = Joined(pin = "1234")
        joined.show()
        click("settings_playlists")
        click("playlist_edit_demo")
        type("playlist_pin_field", "9999")
        click("playlist_pin_verify")
        waitForText("Incorrect playlist PIN.")
        compose.onNodeWithTag("playlist_edit_options").assertDoesNotExist()

        type("playlist_pin_field", "1234")
        click("playlist_pin_verify")
        compose.waitUntil(30_000) { compose.onAllNodesWithTag("playlist_option_edit").fetchSemanticsNodes().isNotEmpty() }
        click("playlist_option_edit")
        type("editor_name", "Demo TV")
        click("editor_save")
        waitForText("Playlist updated successfully.")
        assertEquals("Demo TV", joined.store.loadConfigurations().single().name)
        assertEquals(listOf("Demo TV"), joined.portalPlaylists().map { it.name })

        click("playlist_remove_demo")
        click("playlist_remove_confirm")
        waitForText("Playlist removed successfully.")
        assertEquals(emptyList<PlaylistServerConfiguration>(), joined.store.loadConfigurations())
        assertEquals(emptyList<PlaylistServerConfiguration>(), joined.portalPlaylists())
        assertEquals(1, joined.changePlaylist)
    }

    @Test
    fun serverIsTestedReserveSavedAndActivatedWhileAutomaticSelectionIsPremium() {
        val joined = Joined(pin = null)
        joined.show()
        openPlaylistOption("playlist_option_servers")
        type("server_url_reserve_1", joined.xtream.baseUrl + "/reserve")
        click("server_test_reserve_1")
        compose.waitUntil(30_000) {
            compose.onAllNodesWithTag("server_status_reserve_1").fetchSemanticsNodes().single().config
                .getOrNull(SemanticsProperties.Text)?.joinToString() == "AVAILABLE"
        }

        click("server_save_urls")
        waitForText("Server URLs saved and synced to the portal.")
        assertEquals(joined.xtream.baseUrl + "/reserve", joined.store.loadConfiguration()?.reserveUrl1)
        assertEquals(listOf(joined.xtream.baseUrl + "/reserve"), joined.portalPlaylists().map { it.reserveUrl1 })

        click("server_use_reserve_1")
        waitForText("Demo is now active.")
        assertEquals(PlaylistServerSlot.RESERVE_1, joined.store.loadConfiguration()?.activeSlot)
        assertEquals(joined.xtream.baseUrl + "/reserve", joined.session.credentials.serverUrl)

        click("server_automatic_selection")
        assertEquals(1, joined.premiumShown)
        assertFalse(joined.store.loadConfiguration()!!.automaticServerSelectionEnabled)
    }

    @Test
    fun externalGuideIsValidatedSavedRefreshedAndItsStatusShown() {
        val joined = Joined(pin = null)
        val guideUrl = joined.xtream.baseUrl + "/xmltv.php?username=demo&password=demo-pass"
        joined.show()
        openPlaylistOption("playlist_option_guide")
        waitForText("0 channels")
        click("epg_source_external")
        type("epg_url", guideUrl)
        click("epg_validate")
        // Validating refreshes the guide from the URL and shows its status; the source is saved.
        waitForText("12 channels")
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Switching guide source...").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithTag("settings_message").assertDoesNotExist()
        assertEquals(EpgSourceMode.EXTERNAL, joined.store.loadConfiguration()!!.epgSourceMode)
        assertEquals(guideUrl, joined.store.loadConfiguration()!!.externalEpgUrl)
        assertEquals(listOf(guideUrl), joined.portalPlaylists().map { it.externalEpgUrl })

        click("epg_refresh")
        compose.waitUntil(30_000) { runCatching { compose.onNodeWithTag("epg_refresh").assertIsEnabled() }.isSuccess }
        compose.onNodeWithTag("settings_message").assertDoesNotExist()
        compose.onNodeWithText("12 channels").assertExists()
    }
}
