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
import androidx.compose.ui.test.performSemanticsAction
import androidx.work.testing.WorkManagerTestInitHelper
import com.elvimex.tv.AppVersionInfo
import com.elvimex.tv.data.backend.DeviceBootstrapResult
import com.elvimex.tv.data.backend.DeviceRegistrationResult
import com.elvimex.tv.data.backend.MacawBackendClient
import com.elvimex.tv.data.backend.MacawDeviceIdentity
import com.elvimex.tv.data.backend.MacawDeviceIdentityStore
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
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import com.elvimex.tv.ConnectionTestReference
import com.elvimex.tv.EpgRefreshStep
import com.elvimex.tv.ManualRefreshAction
import com.elvimex.tv.PinCheckStep
import com.elvimex.tv.RefreshPlaylistLambda
import com.elvimex.tv.resolveSessionConfiguration
import com.elvimex.tv.entitlement.EntitlementRenewal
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
class PlaylistBrowserShellTest {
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
    private var hosted: ActivityController<ComponentActivity>? = null

    private fun host(content: @Composable () -> Unit) {
        hosted?.pause()?.stop()?.destroy()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { hosted = it }.get()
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

    // MY LIST and SEARCH are checked through MainActivity in MacawAppTest; automatic server
    // selection in the server test below.
    @Test
    fun colourfulEpgShowsThePremiumDialogOnAFreeDevice() {
        Joined(pin = null).show()
        click("live_guide_settings_button")
        // The guide settings sheet is taller than this screen, so its rows are pressed by action.
        compose.onNodeWithText("GUIDE LAYOUT").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("COLORFUL EPG").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithTag("premium_purchase_dialog").assertExists()
        click("premium_purchase_close")
        compose.onNodeWithTag("premium_purchase_dialog").assertDoesNotExist()
    }

    @Test
    fun refreshServersShowsTheResult() {
        val joined = Joined(pin = null)
        joined.show()
        click("refresh_servers_top")
        waitForText("Servers have been refreshed successfully.")
        compose.onNodeWithTag("playlist_refresh_progress_dialog").assertDoesNotExist()
    }

    @Test
    fun lightThemeAndSpanishRestyleTranslateAndSurviveARestart() {
        val joined = Joined(pin = null)
        joined.show()
        val darkBackground = joined.background
        click("settings_top")
        click("settings_theme")
        click("settings_theme_1")
        click("settings_back")
        click("settings_language")
        click("settings_language_2")
        compose.onNodeWithText("LANGUAGE").assertDoesNotExist()
        compose.onNodeWithText("IDIOMA").assertExists()
        assertTrue(joined.background != darkBackground)

        // A new activity reads the saved choices back.
        val restyled = joined.background
        joined.show()
        click("settings_top")
        compose.onNodeWithText("AJUSTES").assertExists()
        assertEquals(restyled, joined.background)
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
        var session by mutableStateOf(runBlocking { (catalogRepository.loadCatalog(demo.activeCredentials()) as XtreamLoadResult.Success).session })
        var background = Color.Unspecified
        val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO).also { scope -> stopAfter += { scope.cancel() } }
        var changePlaylist = 0

        init {
            assertTrue(backendClient.uploadPlaylist(identity.value!!, demo, null, pin, pin != null).uploaded)
            store.saveConfiguration(demo)
            configurations.value = store.loadConfigurations()
            configuration.value = store.loadConfiguration()
        }

        // The browser as MacawApp shows it once the playlist is connected.
        fun show() = host {
            background = MacawAppBackground
            val entitlementController = LocalMacawEntitlementController.current
            val onSessionChanged: (XtreamSession) -> Unit = { session = it }
            val serverSelector = remember { PlaylistServerSelector(client) }
            PlaylistBrowserScreen(
                session = session,
                client = client,
                catalogRepository = catalogRepository,
                epgRepository = epgRepository,
                onChangePlaylist = { changePlaylist++ },
                playlistConfiguration = configuration.value,
                savedServers = configurations.value,
                onSavePlaylistConfiguration = {
                    applyPlaylistConfiguration(it, store, session, epgRepository, onSessionChanged, context, configurations, configuration)
                },
                onSyncPlaylistConfigurations = {
                    resolveSessionConfiguration(
                        store, identity, EntitlementRenewal { 0L }, entitlementController, backendClient,
                        mutableStateOf(entitlementController), mutableStateOf(null), mutableStateOf(false),
                        MacawDeviceIdentityStore(context), mutableStateOf(null), configurations, configuration, session,
                    )
                },
                onSaveServer = PlaylistUploadStep(identity, backendClient)::invoke,
                onSaveEpgUrl = PinCheckStep(identity, backendClient)::invoke,
                onValidateEpg = EpgRefreshStep(catalogRepository, epgRepository)::invoke,
                onRefreshEpg = ManualRefreshAction(epgRepository, catalogRepository),
                onLoadEpgStatus = { epgRefreshStatusFor(it, epgRepository) ?: EpgRefreshStatus() },
                onDeletePlaylist = { id ->
                    removePlaylistAndResetState(
                        id, store, catalogRepository, session, epgRepository, context, identity, backendClient,
                        configurations, configuration, mutableStateOf(null), mutableStateOf(false), mutableStateOf(true),
                    )
                },
                onTestConnection = ConnectionTestReference(client),
                onActivateServerSlot = ServerActivationLambda(
                    entitlementController.state.premiumEnabled, serverSelector, catalogRepository, store, onSessionChanged,
                    context, appScope, configurations, configuration, Mutex(), entitlementController,
                )::invoke,
                onSaveServerUrls = SaveServerUrlsLambda(
                    session, onSessionChanged, context, store, serverSelector, identity, catalogRepository, backendClient,
                    configurations, configuration,
                )::invoke,
                onRefreshServers = RefreshPlaylistLambda(
                    entitlementController.state.premiumEnabled, serverSelector, store, catalogRepository, session,
                    onSessionChanged, context, configurations, configuration,
                )::invoke,
            )
        }

        fun portalPlaylists() = (backendClient.bootstrap(identity.value!!) as DeviceBootstrapResult.Success).playlists
    }

    private val stopAfter = mutableListOf<() -> Unit>()

    private fun waitForText(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun openPlaylistOption(option: String) {
        click("settings_top")
        click("settings_playlists")
        click("playlist_edit_demo")
        click(option)
    }

    @Test
    fun playlistIsEditedBehindItsPinSyncedAndDeleted() {
        val joined = Joined(pin = "1234")
        joined.show()
        click("settings_top")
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
        compose.onNodeWithTag("premium_purchase_dialog").assertExists()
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
