/*
 * Hosts the Compose TV UI and wires persisted settings and entitlement state into it. Each
 * repository is loaded once into a state holder, and a controller built from the current value
 * writes changes back through callbacks that update that state, which recomposes the tree and
 * rebuilds the controller. Key events pass first through a shared RemoteKeyDispatcher, which is
 * also handed to composables so they can register handlers.
 */
package com.elvimex.tv

import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.tv.material3.Surface
import com.elvimex.tv.entitlement.LocalMacawEntitlementController
import com.elvimex.tv.entitlement.MacawEntitlementController
import com.elvimex.tv.entitlement.MacawEntitlementRepository
import com.elvimex.tv.ui.theme.LocalMacawSettingsController
import com.elvimex.tv.ui.theme.MacawAppSettingsRepository
import com.elvimex.tv.ui.theme.MacawSettingsController
import com.elvimex.tv.ui.theme.MacawTheme
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    private val remoteKeyDispatcher = RemoteKeyDispatcher()

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // A registered handler sees each key first; if it returns true, the default activity
        // dispatch is skipped.
        if (remoteKeyDispatcher.dispatch(event)) return true
        return super.dispatchKeyEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val repository = remember { MacawAppSettingsRepository(applicationContext) }
            val settingsState = remember { mutableStateOf(repository.load()) }
            // Keyed on the settings value, so a new controller holding the current snapshot is
            // built after each change; the callback saves before updating state.
            val controller = remember(settingsState.value, repository) {
                MacawSettingsController(settingsState.value) { updated ->
                    repository.save(updated)
                    settingsState.value = updated
                }
            }
            val entitlementRepository = remember { MacawEntitlementRepository(applicationContext) }
            val entitlementState = remember { mutableStateOf(entitlementRepository.load()) }
            // Rebuilt whenever the entitlement value changes; the first three callbacks store
            // their repository result in state, while the last returns a fresh load without
            // touching state.
            val entitlementController = remember(entitlementState.value, entitlementRepository) {
                MacawEntitlementController(
                    entitlementState.value,
                    { serverEntitlement ->
                        entitlementState.value = entitlementRepository.applyServerEntitlement(serverEntitlement)
                    },
                    {
                        entitlementState.value = entitlementRepository.requireServerRefresh()
                    },
                    {
                        entitlementState.value = entitlementRepository.load()
                    },
                    {
                        entitlementRepository.load()
                    }
                )
            }
            // Reload the stored entitlement once a minute.
            LaunchedEffect(entitlementRepository) {
                // Runs until the composition leaves, which cancels the effect at the delay; the
                // repository key is remembered, so recomposition does not restart the loop.
                while (true) {
                    delay(60_000)
                    entitlementState.value = entitlementRepository.load()
                }
            }
            CompositionLocalProvider(
                LocalMacawSettingsController provides controller,
                LocalMacawEntitlementController provides entitlementController,
                LocalRemoteKeyDispatcher provides remoteKeyDispatcher
            ) {
                MacawTheme(settingsState.value) {
                    Surface(modifier = Modifier.fillMaxSize(), shape = RectangleShape) {
                        // Passes finish so the app UI can close the activity.
                        MacawApp(::finish)
                    }
                }
            }
        }
    }
}
