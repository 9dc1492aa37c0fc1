/*
 * Renders MacawTheme inside a bare ComponentActivity under Robolectric and checks two effects of
 * the settings it receives. With the LIGHT theme choice, the palette values read inside its
 * content match a fixed list of colours. With SPANISH, MacawText swaps the texts it has
 * translations for and shows the others unchanged. The show helper sets the content and then waits
 * for idle, so the assertions see the settled composition.
 */
package com.elvimex.tv.ui.theme

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.onNodeWithText
import com.elvimex.tv.createMainThreadComposeRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MacawThemeTest {
    @get:Rule
    val compose = createMainThreadComposeRule()

    // ComponentActivity is not in the app's manifest, so it is built directly instead of launched.
    private fun show(content: @Composable () -> Unit) {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent(content = content)
        compose.waitForIdle()
    }

    @Test
    fun lightChoiceGivesTheLightPalette() {
        // This list is filled from inside the theme's content while it composes, so after show
        // returns it holds the values that MacawTheme provided for the light choice.
        var colors = listOf<Color>()
        show {
            MacawTheme(MacawAppSettings(theme = MacawThemeChoice.LIGHT)) {
                colors = listOf(MacawAppBackground, MacawFocusRing, MacawPaper, MacawVideoOverlaySurface)
            }
        }
        // The order of the expected colours must match the order in which the four values are read
        // above.
        assertEquals(listOf(Color(0xFFC9CED6), Color(0xFF2563EB), Color(0xFF14263D), Color(0xF7D7DCE3)), colors)
    }

    @Test
    fun spanishShowsOwnedTextsInSpanishAndLeavesOthers() {
        show {
            MacawTheme(MacawAppSettings(language = MacawLanguage.SPANISH)) {
                MacawText("Live channels")
                MacawText("Season 2")
                MacawText("BBC One HD")
            }
        }
        compose.onNodeWithText("Canales en vivo").assertExists()
        compose.onNodeWithText("Temporada 2").assertExists()
        // A text with no translation must still render exactly as it was passed in.
        compose.onNodeWithText("BBC One HD").assertExists()
    }
}
