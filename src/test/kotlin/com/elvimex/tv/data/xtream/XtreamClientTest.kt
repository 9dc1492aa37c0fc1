/*
 * Tests XtreamClient directly against the server XtreamServerStandIn starts. It covers the
 * connection test with its expiry and failure kinds, movie and series details, and the catch-up
 * schedule through XtreamCatchupRepository. now is taken once, in epoch seconds, when the test
 * instance is built, so the time windows below allow a few seconds of slack. The accounts demo,
 * expired and "family user" get the different answers checked here from that server.
 */
package com.elvimex.tv.data.xtream

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.elvimex.tv.stubs.XtreamServerStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class XtreamClientTest {
    private val server = XtreamServerStandIn().start()
    private val client = XtreamClient()
    /**
     * Seconds, not milliseconds, to match the epoch-second fields of the results.
     */
    private val now = System.currentTimeMillis() / 1000

    private fun account(user: String = "demo", password: String = "demo-pass") =
        XtreamCredentials(server.baseUrl, user, password)

    @After
    fun stop() = server.stop()

    @Test
    fun connectionTestGivesExpiryAndTellsWrongPasswordFromExpiredAccount() = runBlocking {
        val success = client.testConnection(account()) as XtreamConnectionTestResult.Success
        // The expiry is expected about 180 days ahead; one day either side absorbs timing
        // differences.
        assertTrue(success.expirationEpochSeconds!! in now + 179 * 86_400..now + 181 * 86_400)
        // A scheme typed with a capital letter is still HTTP.
        val capitalised = XtreamCredentials(server.baseUrl.replaceFirst("http", "Http"), "demo", "demo-pass")
        assertTrue(client.testConnection(capitalised) is XtreamConnectionTestResult.Success)
        // A wrong password and an expired account are told apart: AUTHENTICATION_FAILED versus
        // SUBSCRIPTION_EXPIRED.
        val wrong = client.testConnection(account(password = "wrong")) as XtreamConnectionTestResult.Error
        assertEquals(XtreamConnectionFailure.AUTHENTICATION_FAILED, wrong.failure)
        val expired = client.testConnection(account("expired", "expired-pass")) as XtreamConnectionTestResult.Error
        assertEquals(XtreamConnectionFailure.SUBSCRIPTION_EXPIRED, expired.failure)
        // The catalog load applies the same account gate.
        val load = client.loadCatalog(account("expired", "expired-pass")) as XtreamLoadResult.Error
        assertEquals(XtreamConnectionFailure.SUBSCRIPTION_EXPIRED, load.failure)
    }

    @Test
    fun movieDetailsAndSeriesSeasonsWithEpisodes() = runBlocking {
        // A user name and password with spaces and symbols travel encoded.
        val family = account("family user", "p@ss word+1")
        val movie = (client.loadMovieDetails(family, 2001) as XtreamMovieDetailsResult.Success).details
        assertEquals("Steel Horizon", movie.name)
        // duration comes back as an hh:mm:ss string, and the poster URL points at the same server.
        assertEquals("01:58:00", movie.duration)
        assertEquals("${server.baseUrl}/images/poster/2001.png", movie.posterUrl)
        // An unknown movie id gives Error.
        assertTrue(client.loadMovieDetails(family, 9999) is XtreamMovieDetailsResult.Error)

        val details = (client.loadSeriesDetails(family, 3101) as XtreamSeriesDetailsResult.Success).details
        assertEquals("Orbital", details.series.name)
        // Seasons are numbered 1 to 3 with six episodes in all; episodesBySeason keeps each
        // season's episodes in listed order.
        assertEquals(listOf(1, 2, 3), details.seasons.map { it.number })
        assertEquals(listOf("Signal", "Handshake", "Return Window"), details.episodesBySeason.getValue(2).map { it.title })
        assertEquals(410201, details.episodesBySeason.getValue(2).first().id)
        assertEquals(6, details.episodes.size)
    }

    @Test
    fun catchupScheduleOfAnArchivedChannelIsCachedPerChannel() = runBlocking {
        val channels = (client.loadCatalog(account()) as XtreamLoadResult.Success).session.catalog.channels
        val archived = channels.single { it.id == 101 }
        // Channel 101 has catch-up enabled with three days of archive.
        assertTrue(archived.catchupEnabled && archived.catchupDays == 3)
        val repository = XtreamCatchupRepository(ApplicationProvider.getApplicationContext(), client)
        val programs = (repository.refresh(account(), archived) as XtreamCatchupResult.Success).programs
        // Finished programmes of the last two days (the cap), newest first, half an hour each.
        assertTrue(programs.size in 94..96)
        // Each programme must end by now and start no earlier than two days ago, with 5 s of slack
        // on both sides.
        assertTrue(programs.all { it.endEpochSeconds <= now + 5 && it.startEpochSeconds >= now - 2 * 86_400 - 5 })
        assertEquals(programs.sortedByDescending { it.startEpochSeconds }, programs)
        // cached must return the same list that refresh just stored for this channel.
        assertEquals(programs, repository.cached(account(), archived)?.programs)
    }
}
