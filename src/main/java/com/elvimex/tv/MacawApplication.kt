/*
 * Sets up crash and diagnostics reporting once per process when the app starts. Crash diagnostics
 * are installed first, then one device identity store is shared by the backend client and the
 * diagnostics initializer.
 */
package com.elvimex.tv

import android.app.Application
import com.elvimex.tv.data.backend.MacawBackendClient
import com.elvimex.tv.data.backend.MacawCrashDiagnostics
import com.elvimex.tv.data.backend.MacawDeviceIdentityStore
import com.elvimex.tv.data.backend.MacawDiagnostics

class MacawApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        runCatching {
            // An unexpected setup failure must not block app launch.
            MacawCrashDiagnostics.install(this)
            val deviceIdentityStore = MacawDeviceIdentityStore(this)
            val diagnosticsClient = MacawBackendClient(deviceIdentityStore, macawBackendUrl())
            MacawDiagnostics.initialize(this, diagnosticsClient, deviceIdentityStore)
        }
    }
}
