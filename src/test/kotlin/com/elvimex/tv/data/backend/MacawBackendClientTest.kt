/*
 * Calls MacawBackendClient directly against a fresh MacawBackendStandIn for each test, with the
 * device identity kept in MacawDeviceIdentityStore. Every test first registers the device and
 * saves the registration. Later calls (bootstrap, playlist upload, PIN checks, deletion and
 * licence operations) take that identity. startBackend replaces the server, store and client
 * together, so a test can restart with a server whose clock differs from the device's.
 */
package com.elvimex.tv.data.backend

import android.app.Application
import com.elvimex.tv.AppVersionInfo
import com.elvimex.tv.data.xtream.PlaylistServerConfiguration
import com.elvimex.tv.stubs.AndroidKeyStoreStandIn
import com.elvimex.tv.stubs.MacawBackendStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MacawBackendClientTest {
    /**
     * This initial value only gives startBackend something to stop; setUp replaces it before any
     * test runs.
     */
    private var backend = MacawBackendStandIn()
    private val context get() = RuntimeEnvironment.getApplication()
    private lateinit var store: MacawDeviceIdentityStore
    private lateinit var client: MacawBackendClient

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        startBackend(MacawBackendStandIn())
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * Stops the current server first, then builds a new store and a client pointed at the new URL,
     * so no client keeps the old address.
     */
    private fun startBackend(standIn: MacawBackendStandIn) {
        backend.stop()
        backend = standIn.start()
        store = MacawDeviceIdentityStore(context)
        client = MacawBackendClient(store, backend.url)
    }

    /**
     * Registers with the current version label. The cast fails the test on any other result, and
     * saveRegistration stores the identity that later calls use.
     */
    private fun registered(): MacawDeviceIdentity {
        val result = client.register(store.loadOrCreate(), AppVersionInfo.label)
        return (result as DeviceRegistrationResult.Success).identity.also(store::saveRegistration)
    }

    @Test
    fun newIdentityRegistersIsReloadedAndBootstrapsFree() {
        val identity = registered()
        assertEquals(identity, MacawDeviceIdentityStore(context).loadOrCreate())

        val result = client.bootstrap(identity) as DeviceBootstrapResult.Success
        assertEquals("free", result.entitlement.tier)
        assertFalse(result.entitlement.premium)
        assertEquals(DeviceOnboardingState(), result.onboarding)
        assertEquals(identity, result.identity)
    }

    @Test
    fun uploadedPlaylistWithPinIsBootstrappedVerifiedAndDeleted() {
        val identity = registered()
        val playlist = PlaylistServerConfiguration(
            playlistId = "p1",
            primaryUrl = "http://127.0.0.1:1/",
            username = "user",
            password = "secret",
            externalEpgUrl = "http://127.0.0.1:1/epg.xml",
        )
        // Uploading with pin "ab12" and pinChanged = true sets a PIN, so bootstrap is expected to
        // return the same playlist with pinConfigured true.
        assertTrue(client.uploadPlaylist(identity, playlist, pin = "ab12", pinChanged = true).uploaded)

        val synced = client.bootstrap(identity) as DeviceBootstrapResult.Success
        assertEquals(listOf(playlist.copy(pinConfigured = true)), synced.playlists)
        // "AB12" passes against the uploaded "ab12", so PIN matching is expected to ignore letter
        // case; "0000" is refused.
        assertTrue(client.verifyPlaylistPin(identity, "p1", "AB12").uploaded)
        assertFalse(client.verifyPlaylistPin(identity, "p1", "0000").uploaded)

        assertTrue(client.deletePlaylist(identity, "p1").uploaded)
        assertEquals(emptyList<Any>(), (client.bootstrap(identity) as DeviceBootstrapResult.Success).playlists)
    }

    @Test
    fun licenceOperationsAreRefusedWithTheServerMessage() {
        val identity = registered()
        val refused = MacawBackendStandIn.LICENCE_REFUSED
        assertEquals(DeviceOwnershipConfirmationResult.Error(refused), client.confirmProposedOwner(identity))
        assertEquals(DeviceOwnershipConfirmationResult.Error(refused), client.claimActivationWithAccount(identity, "t"))
        assertEquals(AccountDeviceActionResult.Error(refused), client.restoreAccountDevice(identity, "t", "d"))
        assertEquals(AccountDeviceActionResult.Error(refused), client.transferAccountLicense(identity, "t", "d"))
        assertEquals(AccountDeviceActionResult.Error(refused), client.activateAvailableAccountSeat(identity, "t", "s"))
    }

    @Test
    fun expiredSignatureIsRetriedWithTheServerClock() {
        // The server clock runs 3,600,000 ms (one hour) ahead of the device. A request signed with
        // device time is rejected as expired, so bootstrap only succeeds if the client retries
        // with the server's time.
        startBackend(MacawBackendStandIn(clock = { System.currentTimeMillis() + 3_600_000L }))
        assertTrue(client.bootstrap(registered()) is DeviceBootstrapResult.Success)
    }
}
