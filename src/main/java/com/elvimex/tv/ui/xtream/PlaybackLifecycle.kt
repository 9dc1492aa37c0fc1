/*
 * Links a LivePlayerController to an Android lifecycle, so playback starts on ON_START and stops
 * on ON_STOP, with a background callback after each stop. The composable registers the observer
 * for each controller and lifecycle owner and removes it on dispose. A null controller registers
 * nothing.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import com.elvimex.tv.playback.LivePlayerController

@Composable
internal fun PlaybackLifecycleEffect(
    controller: LivePlayerController?,
    onBackground: () -> Unit = {}
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Always call the latest callback without re-registering the observer.
    val currentOnBackground by rememberUpdatedState(onBackground)
    // When either key changes, the old observer is removed before a new one is added.
    DisposableEffect(controller, lifecycleOwner) {
        val observer = controller?.let { player ->
            bindPlaybackLifecycle(player, lifecycleOwner.lifecycle) { currentOnBackground() }
        }
        onDispose {
            observer?.let { lifecycleOwner.lifecycle.removeObserver(it) }
        }
    }
}

internal fun bindPlaybackLifecycle(
    controller: LivePlayerController,
    lifecycle: Lifecycle,
    onBackground: () -> Unit = {}
): LifecycleEventObserver {
    // A new observer on a lifecycle already below STARTED receives no ON_STOP, so the controller
    // is stopped here directly, without calling onBackground.
    if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
        controller.onStop()
    }
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_START -> controller.onStart()
            Lifecycle.Event.ON_STOP -> {
                controller.onStop()
                onBackground()
            }
            else -> Unit
        }
    }
    lifecycle.addObserver(observer)
    return observer
}
