/*
 * Runs the daily guide refresh end to end through WorkManager. A playlist with an external XMLTV
 * source is saved, and EpgRefreshScheduler enqueues unique work for it. The test driver then
 * releases that work's constraints and initial delay. Finally the test polls XtreamEpgRepository's
 * cache until the worker's result shows up. The server started by XtreamServerStandIn serves both
 * the catalog and the XMLTV feed, and it is stopped after each test.
 */
package com.elvimex.tv.data.xtream

import android.app.Application
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.elvimex.tv.stubs.AndroidKeyStoreStandIn
import com.elvimex.tv.stubs.XtreamServerStandIn
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EpgRefreshWorkerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = XtreamServerStandIn().start()

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        // The app's manifest initialises WorkManager through androidx.startup, as on a device; the
        // test instance then takes over so the 24-hour initial delay can be skipped.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.elvimex.tv.androidx-startup")
        // SynchronousExecutor makes WorkManager run its internal tasks on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After
    fun stop() = server.stop()

    @Test
    fun theScheduledWorkerRefreshesTheGuideOfTheActivePlaylist() = runBlocking {
        val store = PlaylistCredentialsStore(context)
        store.saveConfiguration(
            PlaylistServerConfiguration(
                playlistId = "home",
                primaryUrl = server.baseUrl,
                username = "demo",
                password = "demo-pass",
                epgSourceMode = EpgSourceMode.EXTERNAL,
                externalEpgUrl = "${server.baseUrl}/xmltv.php?username=demo&password=demo-pass",
            ),
        )
        val credentials = store.load()!!
        EpgRefreshScheduler.schedule(context, credentials)
        // Exactly one work item must exist under this unique name; single() fails on none or on
        // duplicates.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("macaw_epg_daily_refresh").get().single()
        // Once both the constraints and the initial delay are met, the test driver lets the worker
        // run.
        WorkManagerTestInitHelper.getTestDriver(context)!!.run {
            setAllConstraintsMet(work.id)
            setInitialDelayMet(work.id)
        }
        val channels = (XtreamClient().loadCatalog(credentials) as XtreamLoadResult.Success).session.catalog.channels
        val repository = XtreamEpgRepository(context, XtreamClient())
        // loadCached returns an empty result until the worker has stored a guide, so the test
        // rechecks every 100 ms and gives up after 20 seconds.
        val guide = withTimeout(20_000) {
            var cached = repository.loadCached(credentials, channels)
            while (cached.isEmpty()) cached = repository.loadCached(credentials, channels).also { delay(100) }
            cached
        }
        repository.close()
        // The result is keyed by channel, and 12 matches the matched-channel count that
        // XtreamEpgRepositoryTest expects for the same full XMLTV import.
        assertEquals(12, guide.size)
    }
}
