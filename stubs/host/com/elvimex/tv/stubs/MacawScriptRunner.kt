// The host's side of the start command: runs MainActivity under Robolectric on a 1920x1080 TV
// screen, with the key store stand-in and the stand-in backend and Xtream server on loopback, and
// plays a script of remote-control steps read from the file named by -Dmacaw.script:
//   key <up|down|left|right|ok|back|menu|0-9>   a short press (down, then up) from a D-pad remote
//   hold <key> <milliseconds>                    down, the app runs on for that long, then up
//   type <text>                                  committed to the focused field as a keyboard does
//   wait <milliseconds>                          the app runs on meanwhile
//   snap <name>                                  writes <name>.png and <name>.txt (visible texts)
//   restart                                      closes the app and starts MainActivity again
// Keys go to the focused window (the topmost focusable one: a dialog above the activity) through
// its ViewRootImpl, so the window's input stages run as on a device (an unhandled D-pad key moves
// focus). A snap draws every window at its place and lists the texts of every window.
// Lines starting with # are comments; "$XTREAM" in a step is the stand-in Xtream server's URL.
// Output goes to -Dmacaw.out (default target/macaw-run). Its name keeps it out of the test suite:
// run it with mvn -B -o test -Dtest=MacawScriptRunner -Dmacaw.script=FILE.
package com.elvimex.tv.stubs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inspector.WindowInspector
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.testing.WorkManagerTestInitHelper
import com.elvimex.tv.MainActivity
import com.elvimex.tv.createMainThreadComposeRule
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowViewRootImpl

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = [ShadowOsRename::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MacawScriptRunner {
    @get:Rule
    val rule = createMainThreadComposeRule()

    private lateinit var app: ActivityScenario<MainActivity>
    private var running = false

    @Test
    fun run() {
        val script = File(requireNotNull(System.getProperty("macaw.script")) { "-Dmacaw.script=FILE is required" })
        val out = File(System.getProperty("macaw.out") ?: "target/macaw-run").apply { mkdirs() }
        prepare()
        launchApp()
        script.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            val step = line.substringBefore(' ')
            val argument = line.substringAfter(' ', "").trim().replace("\$XTREAM", xtream.baseUrl)
            println("step: $line")
            when (step) {
                "key" -> press(key(argument), holdMillis = 0)
                "hold" -> press(key(argument.substringBefore(' ')), argument.substringAfter(' ').toLong())
                "type" -> type(argument)
                "wait" -> idleFor(argument.toLong())
                "snap" -> snap(out, argument)
                "restart" -> restart()
                else -> error("unknown step: $line")
            }
            closeIfFinished()
        }
        if (running) app.close()
    }

    private fun launchApp() {
        app = ActivityScenario.launch(MainActivity::class.java)
        running = true
        rule.waitForIdle()
    }

    // An app that finishes leaves the screen, as on a device; restart starts it again.
    private fun closeIfFinished() {
        var finishing = false
        if (running) app.onActivity { finishing = it.isFinishing }
        if (!finishing) return
        app.close()
        running = false
        println("the app has ended")
    }

    private fun key(name: String) = KEYS[name] ?: error("unknown key: $name")

    // A short press sends the up right after the down, with no time passing between them.
    private fun press(code: Int, holdMillis: Long) {
        val down = SystemClock.uptimeMillis()
        send(KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0, 0, REMOTE.id, 0, 0, InputDevice.SOURCE_DPAD))
        if (holdMillis > 0) idleFor(holdMillis)
        send(KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0, 0, REMOTE.id, 0, 0, InputDevice.SOURCE_DPAD))
        rule.waitForIdle()
    }

    private fun send(event: KeyEvent) {
        shadowOf(event).setDevice(REMOTE)
        focusedWindow().viewRootImpl.dispatchInputEvent(event)
        shadowOf(Looper.getMainLooper()).idle()
    }

    // The windows on screen, bottom first.
    private fun windows(): List<View> = WindowInspector.getGlobalWindowViews().filter { it.isShown }

    // As the window manager does: the topmost window that takes focus has it, the others lose it.
    private fun focusedWindow(): View {
        val all = windows()
        val focused = all.lastOrNull { (it.layoutParams as WindowManager.LayoutParams).flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE == 0 }
            ?: error("no window takes keys: the app has ended")
        (all - focused).filter { it.hasWindowFocus() }.forEach { Shadow.extract<ShadowViewRootImpl>(it.viewRootImpl).callWindowFocusChanged(false) }
        if (!focused.hasWindowFocus()) Shadow.extract<ShadowViewRootImpl>(focused.viewRootImpl).callWindowFocusChanged(true)
        shadowOf(Looper.getMainLooper()).idle()
        return focused
    }

    private fun type(text: String) {
        val connection = views(focusedWindow())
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

    // Closes the app as a user who leaves it, then starts it again on the data that it saved.
    private fun restart() {
        if (running) app.close()
        launchApp()
    }

    private fun snap(out: File, name: String) {
        rule.waitForIdle()
        if (running) focusedWindow()
        val windows = windows()
        val screen = ApplicationProvider.getApplicationContext<Context>().resources.displayMetrics
        val bitmap = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(Color.BLACK) }
        val texts = mutableListOf<String>()
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
            node.children.forEach(::collect)
        }
        for (window in windows) {
            val params = window.layoutParams as WindowManager.LayoutParams
            if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            }
            val at = IntArray(2).also(window::getLocationOnScreen)
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            window.draw(canvas)
            canvas.restore()
            views(window).filter { it.isShown }.forEach { view ->
                if (view is ViewRootForTest) collect(view.semanticsOwner.unmergedRootSemanticsNode)
                if (view is TextView && view.text.isNotEmpty()) texts += view.text.toString()
            }
        }
        File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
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
