/*
 * Checks that a crash caught before the device is registered is kept and later sent as exactly one
 * diagnostic event. The test installs the crash hook and fires it by hand. It then initialises
 * diagnostics, registers the device with the backend that MacawBackendStandIn starts, asks for an
 * immediate flush and polls that backend until an event arrives. The JVM-wide default exception
 * handler is shared state, so the test swaps it before installing and restores it in finally.
 */
package com.elvimex.tv.data.backend

import android.app.Application
import com.elvimex.tv.AppVersionInfo
import com.elvimex.tv.stubs.AndroidKeyStoreStandIn
import com.elvimex.tv.stubs.MacawBackendStandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MacawDiagnosticsTest {
    @Test
    fun crashMarkerIsQueuedAndUploadedOnceTheDeviceIsRegistered() {
        AndroidKeyStoreStandIn.install()
        val backend = MacawBackendStandIn().start()
        val context = RuntimeEnvironment.getApplication()
        val original = Thread.getDefaultUncaughtExceptionHandler()
        try {
            // The no-op handler set here is the default that install finds in place, so invoking
            // the handler on the next line cannot reach the JVM's own handler; the original is put
            // back in finally.
            Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
            MacawCrashDiagnostics.install(context)
            Thread.getDefaultUncaughtExceptionHandler()!!
                .uncaughtException(Thread.currentThread(), IllegalStateException("boom"))

            val store = MacawDeviceIdentityStore(context)
            val client = MacawBackendClient(store, backend.url)
            MacawDiagnostics.initialize(context, client, store)

            val registration = client.register(store.loadOrCreate(), AppVersionInfo.label)
            store.saveRegistration((registration as DeviceRegistrationResult.Success).identity)
            MacawDiagnostics.flushSoon(0)
            // The test does not assume the upload is done when flushSoon returns, so it polls
            // every 50 ms for up to 10 seconds; single() below then also proves the marker was
            // sent only once.
            val deadline = System.currentTimeMillis() + 10_000
            while (backend.diagnosticEvents.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)

            val event = backend.diagnosticEvents.single()
            assertEquals("APP_CRASHED", event.getString("eventCode"))
            assertEquals("IllegalStateException", event.getJSONObject("metadata").getString("exceptionType"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
            backend.stop()
        }
    }
}
