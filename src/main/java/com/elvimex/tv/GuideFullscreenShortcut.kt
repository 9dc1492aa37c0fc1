/*
 * Turns the remote's Back key into two gestures while enabled: a short press and a hold. One
 * DisposableEffect registers a key listener with the remote key dispatcher and a lifecycle
 * observer, and both share local flags for the press state and the pending hold job. A Back down
 * starts a timer coroutine. The matching up either cancels that timer and reports a short press,
 * or, if the hold already fired, is only consumed. Stopping the lifecycle or leaving composition
 * clears the state.
 */
package com.elvimex.tv

import android.view.KeyEvent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun GuideFullscreenShortcut(
    enabled: Boolean,
    onShortBack: () -> Unit,
    onHoldBack: () -> Unit,
) {
    val remoteKeyDispatcher = LocalRemoteKeyDispatcher.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // These are wrapped in updated state so the long-lived listener reads the latest enabled flag
    // and callbacks without registering again.
    val currentEnabled = rememberUpdatedState(enabled)
    val currentOnShortBack = rememberUpdatedState(onShortBack)
    val currentOnHoldBack = rememberUpdatedState(onHoldBack)

    DisposableEffect(remoteKeyDispatcher, lifecycleOwner) {
        var backPressed = false
        var holdTriggered = false
        var holdJob: Job? = null
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                holdJob?.cancel()
                backPressed = false
                holdTriggered = false
            }
        }

        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        // Holding Back for 700 ms fires onHoldBack; releasing it earlier fires onShortBack.
        val listener = remoteKeyDispatcher?.register { keyEvent ->
            if (keyEvent.keyCode != KeyEvent.KEYCODE_BACK) return@register false

            when (keyEvent.action) {
                KeyEvent.ACTION_DOWN -> {
                    // Only the first down of a press starts a timer. Key repeats, where
                    // repeatCount is above zero, and downs while disabled are ignored.
                    if (!backPressed && keyEvent.repeatCount == 0 && currentEnabled.value) {
                        backPressed = true
                        holdTriggered = false
                        holdJob = scope.launch {
                            delay(700)
                            if (backPressed && currentEnabled.value) {
                                holdTriggered = true
                                currentOnHoldBack.value.invoke()
                            }
                        }
                    }
                    // The down is consumed only while a press is tracked, so a disabled Back falls
                    // through to other handlers.
                    backPressed
                }

                KeyEvent.ACTION_UP -> {
                    if (!backPressed) {
                        false
                    } else {
                        holdJob?.cancel()
                        backPressed = false
                        // A canceled up, or an up after the hold already fired, produces no short
                        // press.
                        if (!holdTriggered && !keyEvent.isCanceled) {
                            currentOnShortBack.value.invoke()
                        }
                        holdTriggered = false
                        true
                    }
                }

                else -> false
            }
        }

        onDispose {
            holdJob?.cancel()
            // Calls the value returned by register to remove the listener.
            listener?.invoke()
            lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
        }
    }
}
