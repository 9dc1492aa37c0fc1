// TestDispatcher's constructor is internal to kotlinx-coroutines-test; the compose test rule takes
// an effect dispatcher only as a TestDispatcher.
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.elvimex.tv

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.AndroidComposeUiTestEnvironment
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Runnable
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestDispatcher
import kotlinx.coroutines.test.UnconfinedTestDispatcher

// The compose test rule for the tests and the start command's driver. Its default effect
// dispatcher is unconfined: a LaunchedEffect that comes back from withContext(Dispatchers.IO)
// goes on on the worker thread, and the frame that its state change asks for runs there too, while
// the main thread measures. This dispatcher runs in place on the main thread, as the default one
// does, and runs a resumption from any other thread on the main thread too, as a device's main
// dispatcher does; delays still run on the rule's virtual clock.
private class MainThreadTestDispatcher(override val scheduler: TestCoroutineScheduler) : TestDispatcher() {
    private val unconfined = UnconfinedTestDispatcher(scheduler)
    private val queued = StandardTestDispatcher(scheduler)

    private fun onMainThread() = Looper.myLooper() == Looper.getMainLooper()

    // The rule's frame-deferring interceptor asks this once, when it wraps a continuation of the
    // recomposer or an effect, and keeps the answer: a continuation wrapped on the main thread and
    // resumed later from a worker (an await, a job's end) would then run there, and the recomposer
    // with it. That interceptor is always told yes; the continuation asks again when it resumes.
    override fun isDispatchNeeded(context: CoroutineContext) = !onMainThread() || askedByFrameInterceptor()

    private fun askedByFrameInterceptor() = StackWalker.getInstance().walk { frames ->
        frames.limit(4).anyMatch { it.className == FRAME_INTERCEPTOR }
    }

    // On the main thread only a yield comes here: the default dispatcher takes it. From another
    // thread the block goes both to the main looper, which idling runs, and to the rule's clock,
    // which the rule runs while it blocks the main thread; whichever comes first runs it.
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        if (onMainThread()) return unconfined.dispatch(context, block)
        val ran = AtomicBoolean(false)
        val once = Runnable { if (ran.compareAndSet(false, true)) block.run() }
        Handler(Looper.getMainLooper()).post(once)
        queued.dispatch(context, once)
    }
}

private const val FRAME_INTERCEPTOR = "androidx.compose.ui.test.FrameDeferringContinuationInterceptor"

// Compose applies state written outside a composition (a click, an activity being destroyed) from
// the main looper, once a process (GlobalSnapshotManager). Robolectric clears the looper between
// tests, and a post of it cleared so stalls it for the rest of the run: the rule would then wait on
// such writes for ever. This does the same job again, from each test's looper.
private val applyPosted = AtomicBoolean(false)
private val globalWrites by lazy {
    Snapshot.registerGlobalWriteObserver {
        if (applyPosted.compareAndSet(false, true)) {
            Handler(Looper.getMainLooper()).post {
                applyPosted.set(false)
                Snapshot.sendApplyNotifications()
            }
        }
    }
}

@OptIn(ExperimentalTestApi::class)
fun createMainThreadComposeRule(): ComposeTestRule {
    // What the previous test wrote after its last post ran.
    applyPosted.set(false)
    Snapshot.sendApplyNotifications()
    globalWrites
    val rule = createEmptyComposeRule(MainThreadTestDispatcher(TestCoroutineScheduler()))
    // The rule leaves the dispatcher in the effect context beside its own interceptor, which
    // withContext(Dispatchers.IO) does not replace, so that work would stay on the main thread. Its
    // recomposer is made again without it: effects reach the dispatcher through that interceptor
    // alone, as they reach the default one.
    val environment = AndroidComposeTestRule::class.java.getDeclaredField("environment").apply { isAccessible = true }.get(rule)
    AndroidComposeUiTestEnvironment::class.java.getDeclaredField("effectContext").apply { isAccessible = true }
        .set(environment, EmptyCoroutineContext)
    AndroidComposeUiTestEnvironment::class.java.getDeclaredMethod("createRecomposer").apply { isAccessible = true }.invoke(environment)
    return rule
}
