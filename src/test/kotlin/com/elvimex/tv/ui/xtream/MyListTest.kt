/*
 * Drives the channel side of My List end to end. Favourites and a group are seeded through the
 * same SharedPreferences repository the screen writes to. Items are then moved and deleted only by
 * clicks, and the stored result is read back. The screen gets a session whose catalog holds just
 * the three channels, and handlers that do nothing or throw, so any other path fails the test.
 */
package com.elvimex.tv.ui.xtream

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.elvimex.tv.createMainThreadComposeRule
import com.elvimex.tv.data.library.LibraryItemType.CHANNEL
import com.elvimex.tv.data.library.SharedPreferencesLibraryPreferencesRepository
import com.elvimex.tv.data.library.libraryProfileId
import com.elvimex.tv.data.xtream.XtreamCatalog
import com.elvimex.tv.data.xtream.XtreamChannel
import com.elvimex.tv.data.xtream.XtreamCredentials
import com.elvimex.tv.data.xtream.XtreamSession
import com.elvimex.tv.ui.theme.MacawTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
class MyListTest {
    @get:Rule
    val compose = createMainThreadComposeRule()

    @Test
    fun newGroupMoveAndRemovalAreKeptAcrossARestart() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val credentials = XtreamCredentials("http://127.0.0.1:9", "demo", "demo-pass", playlistId = "p1")
        // Ids run 101, 102, 103 in list order: Harbor News 24 is 101, Arena Sports 1 is 102 and
        // Cinema Classics is 103. All three share category "1".
        val channels = listOf("Harbor News 24", "Arena Sports 1", "Cinema Classics").mapIndexed { index, name ->
            XtreamChannel(101 + index, "1", name, null, null)
        }
        val profile = libraryProfileId(credentials)
        // All three channels start as ungrouped favourites, and Films already exists, so Films is
        // listed before any group the test creates.
        SharedPreferencesLibraryPreferencesRepository(context).apply {
            channels.forEach { setFavorite(profile, CHANNEL, it.id.toString(), true) }
            createGroup(profile, CHANNEL, "Films")
        }
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            MacawTheme {
                MyListScreen(
                    XtreamSession(credentials, XtreamCatalog(emptyList(), channels)), null, null,
                    { error("no movies") }, { error("no series") }, 0, {}, {}, {}, {}, false, {}, {}, 0, {},
                    { _, _ -> }, {}, {}, "CHANNELS", null, null, { _, _ -> },
                )
            }
        }
        // onNodeWithText needs exactly one match, so each label clicked here must be unique on
        // screen at that moment.
        fun click(vararg texts: String) = texts.forEach { compose.onNodeWithText(it).performClick() }

        // Two channels go into a new group.
        click("Select Items", "Harbor News 24", "Arena Sports 1", "Move to Group")
        // The group dialog focuses its first action, so a remote reaches it.
        val filmsInDialog = hasText("Films") and hasAnyAncestor(hasTestTag("my_list_dialog"))
        // assertIsFocused throws until focus lands, so runCatching turns it into a condition
        // polled for up to 30 seconds.
        compose.waitUntil(30_000) { runCatching { compose.onNode(filmsInDialog).assertIsFocused() }.isSuccess }
        click("+ New group")
        compose.onNodeWithTag("my_list_group_name").performTextInput("Sports")
        click("Create group")
        // In that group, one moves on to another group and one leaves My List.
        click("Sports", "Select Items", "Arena Sports 1", "Move to Group")
        // The dialog-scoped matcher is used instead of click("Films"), since a Films label outside
        // the dialog would make a plain text match ambiguous.
        compose.onNode(filmsInDialog).performClick()
        click("Select Items", "Harbor News 24", "Delete", "Confirm delete")

        // A new repository reads what the screen wrote, as after a restart.
        val restarted = SharedPreferencesLibraryPreferencesRepository(context)
        val groups = restarted.loadGroups(profile, CHANNEL)
        // Trace: Harbor (101) and Arena (102) went into Sports, Arena then moved to Films, and
        // Harbor was deleted. So Films holds 102, Sports is empty, 102 and 103 stay favourites,
        // and only Cinema (103) is ungrouped. Groups come back as Films, then Sports.
        assertEquals(listOf("Films", "Sports"), groups.map { it.name })
        assertEquals(listOf(listOf("102"), emptyList()), groups.map { restarted.loadGroupItemIds(it.id) })
        assertEquals(setOf("102", "103"), restarted.load(profile, CHANNEL).favoriteIds)
        assertEquals(listOf("103"), restarted.loadUngroupedFavoriteIds(profile, CHANNEL))
    }
}
