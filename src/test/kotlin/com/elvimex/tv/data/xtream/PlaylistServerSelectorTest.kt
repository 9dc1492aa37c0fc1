/*
 * Tests automatic server failover in PlaylistServerSelector against the server XtreamServerStandIn
 * starts. One case puts an address nothing listens on in the primary slot and expects the first
 * reserve to be chosen. The other uses an expired account and expects the selector to stop after
 * the first probe instead of trying the reserve.
 */
package com.elvimex.tv.data.xtream

import android.app.Application
import com.elvimex.tv.stubs.XtreamServerStandIn
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlaylistServerSelectorTest {
    private val server = XtreamServerStandIn().start()
    private val selector = PlaylistServerSelector(XtreamClient())
    /**
     * Binding port 0 gets a free port from the OS, and use closes the socket at once, so nothing
     * is listening there when the selector connects.
     */
    private val downUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"

    @After
    fun stop() = server.stop()

    @Test
    fun aDownPrimaryFailsOverToAWorkingReserve() = runBlocking {
        val configuration = PlaylistServerConfiguration(
            playlistId = "home",
            primaryUrl = downUrl,
            reserveUrl1 = server.baseUrl,
            username = "demo",
            password = "demo-pass",
            automaticServerSelectionEnabled = true,
        )
        // probes lists each tried slot in order: the primary as unavailable, then reserve 1 as
        // available.
        val selected = selector.select(configuration) as ServerSelectionResult.Selected
        assertEquals(PlaylistServerSlot.RESERVE_1, selected.configuration.activeSlot)
        assertEquals(
            listOf(ServerProbeHealth.UNAVAILABLE, ServerProbeHealth.AVAILABLE),
            selected.probes.map { it.health },
        )
    }

    @Test
    fun anExpiredAccountStopsTheFailover() = runBlocking {
        val configuration = PlaylistServerConfiguration(
            playlistId = "old",
            primaryUrl = server.baseUrl,
            reserveUrl1 = "${server.baseUrl}/reserve",
            username = "expired",
            password = "expired-pass",
            automaticServerSelectionEnabled = true,
        )
        // Only one probe is recorded: the expired subscription ends the search, so the /reserve
        // address is never tried.
        val result = selector.select(configuration) as ServerSelectionResult.Unavailable
        assertEquals(listOf(XtreamConnectionFailure.SUBSCRIPTION_EXPIRED), result.probes.map { it.failure })
        assertEquals("This playlist subscription has expired.", result.message)
    }
}
