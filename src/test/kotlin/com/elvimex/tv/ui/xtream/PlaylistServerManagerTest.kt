package com.elvimex.tv.ui.xtream

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.elvimex.tv.AppVersionInfo
import com.elvimex.tv.data.backend.DeviceBootstrapResult
import com.elvimex.tv.data.backend.DeviceRegistrationResult
import com.elvimex.tv.data.backend.MacawBackendClient
import com.elvimex.tv.data.backend.MacawDeviceIdentity
import com.elvimex.tv.data.backend.MacawDeviceIdentityStore
import com.elvimex.tv.data.xtream.EpgRefreshResult
import com.elvimex.tv.data.xtream.EpgRefreshStatus
import com.elvimex.tv.data.xtream.PlaylistCredentialsStore
import com.elvimex.tv.data.xtream.PlaylistServerActivationResult
import com.elvimex.tv.data.xtream.PlaylistServerConfiguration
import com.elvimex.tv.data.xtream.PlaylistServerSlot
import com.elvimex.tv.data.xtream.ServerUrlsSaveResult
import com.elvimex.tv.data.xtream.XtreamConnectionTestResult
import com.elvimex.tv.data.xtream.XtreamCredentials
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
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
    private var backend: MacawBackendStandIn? = null

    @After
    fun tearDown() {
        backend?.stop()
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

    private fun manager(
        configurations: () -> List<PlaylistServerConfiguration> = { emptyList() },
        epgRepository: XtreamEpgRepository? = null,
        onSaveConfiguration: suspend (PlaylistServerConfiguration) -> Unit = {},
        onSaveServer: suspend (PlaylistServerConfiguration, String, String, Boolean) -> String? = { _, _, _, _ -> null },
        onVerifyPin: suspend (PlaylistServerConfiguration, String) -> Boolean = { _, _ -> false },
        onValidateEpg: suspend (PlaylistServerConfiguration) -> EpgRefreshResult = { EpgRefreshResult.Error("", EpgRefreshStatus()) },
        onRefreshEpg: suspend (PlaylistServerConfiguration) -> EpgRefreshResult = { EpgRefreshResult.Error("", EpgRefreshStatus()) },
        onLoadEpgStatus: suspend (PlaylistServerConfiguration) -> EpgRefreshStatus = { EpgRefreshStatus() },
        onRemove: suspend (String) -> Boolean = { false },
        onTestConnection: suspend (XtreamCredentials) -> XtreamConnectionTestResult = { error("unused") },
        onActivate: suspend (PlaylistServerConfiguration, PlaylistServerSlot) -> PlaylistServerActivationResult = { _, _ -> error("unused") },
        onSaveServerUrls: suspend (PlaylistServerConfiguration, String) -> ServerUrlsSaveResult = { _, _ -> error("unused") },
        onChangePlaylist: () -> Unit = {},
        onShowPremium: () -> Unit = {},
    ) = host {
        val current = configurations()
        PlaylistServerManager(
            epgRepository, current.firstOrNull(), current, null, null, emptySet(), {}, {}, {},
            onSaveConfiguration, onSaveServer, onVerifyPin, onValidateEpg, onRefreshEpg, onLoadEpgStatus, onRemove,
            onTestConnection, onActivate, onSaveServerUrls, onChangePlaylist, onShowPremium, {},
        )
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

    private fun registeredBackend(): Pair<MacawBackendClient, MacawDeviceIdentity> {
        AndroidKeyStoreStandIn.install()
        val standIn = MacawBackendStandIn().start().also { backend = it }
        val store = MacawDeviceIdentityStore(context)
        val client = MacawBackendClient(store, standIn.url)
        val registered = client.register(store.loadOrCreate(), AppVersionInfo.label) as DeviceRegistrationResult.Success
        return client to registered.identity
    }

    @Test
    fun playlistIsEditedBehindItsPinSyncedAndDeleted() {
        val (client, identity) = registeredBackend()
        val store = PlaylistCredentialsStore(context)
        val home = PlaylistServerConfiguration("home", "Home", primaryUrl = "http://127.0.0.1:9", username = "u", password = "p", pinConfigured = true)
        assertTrue(client.uploadPlaylist(identity, home, null, "1234", true).uploaded)
        store.upsertConfiguration(home, makeActive = true)
        val saved = mutableStateOf(store.loadConfigurations())
        var changePlaylist = 0
        manager(
            configurations = { saved.value },
            onSaveConfiguration = {
                store.upsertConfiguration(it)
                saved.value = store.loadConfigurations()
            },
            onSaveServer = { configuration, currentPin, pin, pinChanged ->
                client.uploadPlaylist(identity, configuration, currentPin, pin, pinChanged).let { if (it.uploaded) null else it.message }
            },
            onVerifyPin = { configuration, pin -> client.verifyPlaylistPin(identity, configuration.playlistId, pin).uploaded },
            onRemove = { id ->
                (client.deletePlaylist(identity, id).uploaded && store.remove(id)).also { saved.value = store.loadConfigurations() }
            },
            onChangePlaylist = { changePlaylist++ },
        )
        click("settings_playlists")
        click("playlist_edit_home")
        type("playlist_pin_field", "9999")
        click("playlist_pin_verify")
        compose.onNodeWithText("Incorrect playlist PIN.").assertExists()
        compose.onNodeWithTag("playlist_edit_options").assertDoesNotExist()

        type("playlist_pin_field", "1234")
        click("playlist_pin_verify")
        click("playlist_option_edit")
        type("editor_name", "Home TV")
        click("editor_save")
        compose.onNodeWithText("Playlist updated successfully.").assertExists()
        assertEquals("Home TV", store.loadConfigurations().single().name)
        val synced = client.bootstrap(identity) as DeviceBootstrapResult.Success
        assertEquals(listOf("Home TV"), synced.playlists.map { it.name })

        click("playlist_remove_home")
        click("playlist_remove_confirm")
        compose.onNodeWithText("Playlist removed successfully.").assertExists()
        assertEquals(emptyList<PlaylistServerConfiguration>(), store.loadConfigurations())
        assertEquals(emptyList<PlaylistServerConfiguration>(), (client.bootstrap(identity) as DeviceBootstrapResult.Success).playlists)
        assertEquals(1, changePlaylist)
    }
}
