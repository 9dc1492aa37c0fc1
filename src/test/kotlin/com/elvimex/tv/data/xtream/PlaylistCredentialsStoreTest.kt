/*
 * Checks the PlaylistCredentialsStore lifecycle: saving, reusing the entry for the same server and
 * user, the eight-playlist cap, switching the active playlist and removal. AndroidKeyStoreStandIn
 * is installed before each test, and the final checks read everything back through a second store
 * instance.
 */
package com.elvimex.tv.data.xtream

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.elvimex.tv.stubs.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlaylistCredentialsStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun keyStore() = AndroidKeyStoreStandIn.install()

    @Test
    fun savesMakesActiveKeepsAtMostEightPlaylistsAndRemoves() {
        val store = PlaylistCredentialsStore(context)
        store.save(XtreamCredentials("http://tv.example.invalid:8080", "demo", "old-pass", playlistName = "Home"))
        // Saving the same server and user again updates that playlist.
        store.save(XtreamCredentials("http://tv.example.invalid:8080", "demo", "demo-pass"))
        // The second save has no playlist name, yet "Home" survives and the password is replaced;
        // the first saved playlist became active.
        val home = store.loadConfigurations().single()
        assertEquals(listOf("Home", "demo-pass", home.playlistId), listOf(home.name, home.password, store.activePlaylistId()))

        (2..8).forEach { store.upsertConfiguration(home.copy(playlistId = "p$it", primaryUrl = "http://p$it.example.invalid")) }
        assertEquals(8, store.loadConfigurations().size)
        assertEquals(home.playlistId, store.activePlaylistId())
        // A ninth id is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { store.upsertConfiguration(home.copy(playlistId = "p9")) }

        // setActive returns true for a known id, and load then returns credentials for that
        // playlist's server.
        assertTrue(store.setActive("p5"))
        assertEquals("http://p5.example.invalid", store.load()?.serverUrl)
        // The active playlist stays while others remain.
        assertFalse(store.remove("p5"))
        // Removing a playlist that is not active succeeds, and the remaining ones keep the order
        // they were added in.
        assertTrue(store.remove(home.playlistId))
        // A new instance decrypts what the first one stored.
        val reopened = PlaylistCredentialsStore(context)
        assertEquals(listOf("p2", "p3", "p4", "p5", "p6", "p7", "p8"), reopened.loadConfigurations().map { it.playlistId })
        assertEquals("p5", reopened.activePlaylistId())
    }
}
