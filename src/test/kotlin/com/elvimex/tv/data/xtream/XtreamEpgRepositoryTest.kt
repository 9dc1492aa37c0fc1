/*
 * Tests XtreamEpgRepository with the provider's short guide and with a full XMLTV guide from an
 * external URL, both served by XtreamServerStandIn. The channel list is loaded once per test
 * instance and passed to every refresh and cache read. Results are read back with loadCached,
 * keyed by channel id. The repository is closed after each test, and one test watches refreshJobs
 * to make sure a partial request starts no full refresh.
 */
package com.elvimex.tv.data.xtream

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.elvimex.tv.data.library.libraryProfileId
import com.elvimex.tv.stubs.XtreamServerStandIn
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class XtreamEpgRepositoryTest {
    private val server = XtreamServerStandIn().start()
    private val client = XtreamClient()
    private val repository = XtreamEpgRepository(ApplicationProvider.getApplicationContext(), client)
    private val provider = XtreamCredentials(server.baseUrl, "demo", "demo-pass", playlistId = "home")
    private val external = provider.copy(
        epgSourceMode = EpgSourceMode.EXTERNAL,
        externalEpgUrl = "${server.baseUrl}/xmltv.php?username=demo&password=demo-pass",
    )
    /**
     * runBlocking in the initialiser loads the catalog before any test runs; a failed load fails
     * the cast here.
     */
    private val channels = runBlocking { (client.loadCatalog(provider) as XtreamLoadResult.Success).session.catalog.channels }
    private val now = System.currentTimeMillis() / 1000

    @After
    fun stop() {
        repository.close()
        server.stop()
    }

    /**
     * True when some programme covers now, counting the start as included and the end as excluded.
     */
    private fun List<XtreamProgram>.airingNow() = any { it.startEpochSeconds <= now && now < it.endEpochSeconds }

    @Test
    fun shortGuideIsStoredAndReadBackPerChannel() = runBlocking {
        val requested = channels.take(8)
        // coroutineScope returns only after every job that runShortRefresh launches in this scope
        // has finished, so the cache is complete when it is read.
        coroutineScope {
            repository.runShortRefresh(this, requested, libraryProfileId(provider), epgSourceId(provider), "short", provider)
        }
        val cached = repository.loadCached(provider, channels)
        // Only the eight requested channels are cached, none of the others.
        assertEquals(requested.map { it.id }.toSet(), cached.keys)
        // The client asks for twelve listings a channel, starting with the one on air.
        assertTrue(cached.values.all { it.size == 12 && it.airingNow() })
    }

    @Test
    fun fullXmlTvGuideIsImportedAndReadBackPerChannel() = runBlocking {
        val result = repository.refreshNow(external, channels) as EpgRefreshResult.Success
        val cached = repository.loadCached(external, channels)
        // Every channel with a guide id is matched; the Motor Channel has none.
        assertEquals(channels.map { it.id }.toSet() - 203, cached.keys)
        // matchedChannelCount agrees with the twelve cached channels, and programCount is the
        // total over all of them.
        assertEquals(12, result.status.matchedChannelCount)
        assertEquals(cached.values.sumOf { it.size }, result.status.programCount)
        // Half-hour slots from two hours ago to 48 hours ahead.
        assertTrue(cached.getValue(101).size in 99..101 && cached.getValue(101).airingNow())
        // Which programme comes first depends on the current time, so any of these four titles is
        // accepted.
        assertTrue(cached.getValue(101).first().title in setOf("Morning Briefing", "World Desk", "Market Watch", "Harbor Tonight"))
    }

    @Test
    fun aShortRequestForAFewChannelsStartsNoFullGuideRefreshOfThemAlone() = runBlocking {
        // The provider's full guide was never loaded, so it is due.
        repository.requestShortRefresh(provider, channels.take(2))
        withTimeout(30_000) {
            // Jobs whose key ends in ":timer" are skipped; the wait ends when every other job is
            // done, or fails after 30 seconds.
            while (repository.refreshJobs.any { (key, job) -> job.isActive && !key.endsWith(":timer") }) delay(20)
        }
        // No full refresh was attempted, so lastAttemptAt is still null.
        assertNull(repository.status(provider).lastAttemptAt)
    }

    @Test
    fun manualRefreshAroundRefreshNowCompletes() = runBlocking {
        // The guide's manual refresh action runs refreshNow inside runManualRefresh for the same source.
        val result = withTimeout(10_000) { repository.runManualRefresh(external) { repository.refreshNow(external, channels) } }
        // The 10-second timeout makes a hang inside runManualRefresh fail the test rather than
        // block it.
        assertTrue(result is EpgRefreshResult.Success)
    }
}
