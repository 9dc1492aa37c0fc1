/*
 * Checks that XtreamCatalogRepository loads the live, movie and series catalogs from the server
 * XtreamServerStandIn starts, and checks its disk cache. A new repository is built for each load,
 * so a later read can only reuse data from files, not from memory. ShadowOsRename is installed for
 * the whole class. The last test blocks the cache directory to show that a failed cache write does
 * not fail the load.
 */
package com.elvimex.tv.data.xtream

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.elvimex.tv.stubs.ShadowOsRename
import com.elvimex.tv.stubs.XtreamServerStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowOsRename::class])
class XtreamCatalogRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = XtreamServerStandIn().start()
    private val credentials = XtreamCredentials(server.baseUrl, "demo", "demo-pass", playlistId = "home")

    /**
     * Each call builds a fresh repository, so nothing carries over between loads except what is on
     * disk.
     */
    private fun repository() = XtreamCatalogRepository(context, XtreamClient())

    @After
    fun stop() = server.stop()

    @Test
    fun liveCatalogLoadsThenReloadsFromTheDiskCacheWithoutTheServer() = runBlocking {
        val loaded = (repository().loadCatalog(credentials) as XtreamLoadResult.Success).session.catalog
        assertEquals(listOf("News", "Sports", "Movies & Drama", "Kids", "Documentaries", "Adult"), loaded.categories.map { it.name })
        assertEquals(13, loaded.channels.size)
        val news = loaded.channels.first()
        // The first channel has id 101, number 1 and its guide id, and its logo URL points at the
        // same server.
        assertEquals(listOf(101, 1, "harbornews.uk"), listOf(news.id, news.number, news.epgChannelId))
        assertEquals("${server.baseUrl}/images/logo/101.png", news.logoUrl)

        // With the server stopped, only the cache can answer, and its catalog must equal the first
        // load exactly.
        server.stop()
        val cached = repository().loadCatalog(credentials) as XtreamLoadResult.Success
        assertEquals(loaded, cached.session.catalog)
    }

    @Test
    fun movieAndSeriesCatalogs() = runBlocking {
        val movies = (repository().loadMovies(credentials) as XtreamMoviesResult.Success).catalog
        assertEquals(4, movies.categories.size)
        assertEquals(12, movies.movies.size)
        // The newest movie by addedAtEpochSeconds has a null rating while the first has 7.4, so a
        // missing rating stays null rather than becoming a number.
        val newest = movies.movies.maxBy { it.addedAtEpochSeconds!! }
        assertEquals("Thunder Valley", newest.name)
        assertEquals(null, newest.rating)
        assertEquals(7.4, movies.movies.first().rating)
        val series = (repository().loadSeries(credentials) as XtreamSeriesResult.Success).catalog
        assertEquals(listOf("Crime", "Science Fiction", "Comedy"), series.categories.map { it.name })
        // Category 21 holds series 3001 and 3002, in that order.
        assertEquals(listOf(3001, 3002), series.series.filter { it.categoryId == "21" }.map { it.id })
        assertTrue(series.series.first().lastModifiedEpochSeconds!! > 0)
    }

    @Test
    fun aCacheThatCannotBeWrittenDoesNotFailTheLoad() = runBlocking {
        // A file where the cache directory should be makes every cache write fail.
        File(context.noBackupFilesDir, "xtream_catalogs").writeText("")
        assertTrue(repository().loadCatalog(credentials) is XtreamLoadResult.Success)
        assertTrue(repository().loadMovies(credentials) is XtreamMoviesResult.Success)
    }
}
