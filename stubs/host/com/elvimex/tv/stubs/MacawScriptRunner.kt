// The host's side of the start command: runs MainActivity under Robolectric on a 1920x1080 TV
// screen, with the key store stand-in and the stand-in backend and Xtream server on loopback, and
// plays a script of remote-control steps read from the file named by -Dmacaw.script:
//   key <up|down|left|right|ok|back|menu|0-9>   pressed through the activity's dispatchKeyEvent
//   type <text>                                  committed to the focused field as a keyboard does
//   wait <milliseconds>                          the app runs on meanwhile
//   snap <name>                                  writes <name>.png and <name>.txt (visible texts)
// Lines starting with # are comments; "$XTREAM" in a step is the stand-in Xtream server's URL.
// Output goes to -Dmacaw.out (default target/macaw-run). Its name keeps it out of the test suite:
// run it with mvn -B -o test -Dtest=MacawScriptRunner -Dmacaw.script=FILE.
package com.elvimex.tv.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.testing.WorkManagerTestInitHelper
import com.elvimex.tv.MainActivity
import java.io.File
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = [ShadowOsRename::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MacawScriptRunner {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>().also { prepare() }

    @Test
    fun run() {
        val script = File(requireNotNull(System.getProperty("macaw.script")) { "-Dmacaw.script=FILE is required" })
        val out = File(System.getProperty("macaw.out") ?: "target/macaw-run").apply { mkdirs() }
        rule.waitForIdle()
        script.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            val step = line.substringBefore(' ')
            val argument = line.substringAfter(' ', "").trim().replace("\$XTREAM", xtream.baseUrl)
            println("step: $line")
            when (step) {
                "key" -> press(KEYS[argument] ?: error("unknown key: $argument"))
                "type" -> type(argument)
                "wait" -> idleFor(argument.toLong())
                "snap" -> snap(out, argument)
                else -> error("unknown step: $line")
            }
        }
    }

    private fun press(code: Int) {
        val down = SystemClock.uptimeMillis()
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val event = KeyEvent(down, SystemClock.uptimeMillis(), action, code, 0, 0, REMOTE.id, 0, 0, InputDevice.SOURCE_DPAD)
            shadowOf(event).setDevice(REMOTE)
            rule.activity.dispatchKeyEvent(event)
            rule.waitForIdle()
        }
    }

    private fun type(text: String) {
        val connection = views(rule.activity.window.decorView)
            .firstNotNullOfOrNull { it.onCreateInputConnection(EditorInfo()) }
            ?: error("no field is being edited")
        connection.commitText(text, 1)
        rule.waitForIdle()
    }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun idleFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20)
            rule.mainClock.advanceTimeBy(20)
            rule.waitForIdle()
        }
    }

    private fun snap(out: File, name: String) {
        rule.waitForIdle()
        val decor = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = mutableListOf<String>()
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
            node.children.forEach(::collect)
        }
        collect(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        File(out, "$name.txt").writeText(texts.joinToString("\n", postfix = "\n"))
        println("snap: ${File(out, "$name.png")}")
    }

    companion object {
        // The keys come from a remote control: a D-pad input device.
        private val REMOTE = InputDevice.Builder().setId(7).setName("remote")
            .setSources(InputDevice.SOURCE_DPAD or InputDevice.SOURCE_KEYBOARD).build()
        private val KEYS = mapOf(
            "up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN,
            "left" to KeyEvent.KEYCODE_DPAD_LEFT, "right" to KeyEvent.KEYCODE_DPAD_RIGHT,
            "ok" to KeyEvent.KEYCODE_DPAD_CENTER, "back" to KeyEvent.KEYCODE_BACK, "menu" to KeyEvent.KEYCODE_MENU,
        ) + (0..9).associate { "$it" to KeyEvent.KEYCODE_0 + it }

        private lateinit var backend: MacawBackendStandIn
        private lateinit var xtream: XtreamServerStandIn

        // Before the application starts: the app's backend URL setting names the stand-in.
        @JvmStatic
        @BeforeClass
        fun start() {
            backend = MacawBackendStandIn().start()
            xtream = XtreamServerStandIn().start()
            System.setProperty("macaw.backend.url", backend.url)
            AndroidKeyStoreStandIn.install()
        }

        // Before the activity starts.
        private fun prepare() {
            // A TV has no touch screen: the window starts out of touch mode, so focus is shown.
            InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
            // A device starts WorkManager from the merged manifest's androidx.startup provider,
            // which Robolectric does not run: the test WorkManager stands in.
            WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
        }

        @JvmStatic
        @AfterClass
        fun stop() {
            backend.stop()
            xtream.stop()
        }
    }
}
