package com.elvimex.tv.ui.xtream

import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawError
import com.elvimex.tv.ui.theme.MacawText

// Hosts the ExoPlayer video; controls and focus are only enabled when showControls is set.
@Composable
private fun PlayerSurface(player: ExoPlayer, showControls: Boolean) {
    // The factory runs only once with the first arguments, so update reapplies the player and
    // control flags on each recomposition, and onRelease detaches the player from the discarded
    // view.
    AndroidView(
        factory = { context ->
            PlayerView(context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                )
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
                // With false, a new or reset player shows the black shutter instead of the
                // previous stream's last frame.
                keepContentOnPlayerReset = false
                setShutterBackgroundColor(android.graphics.Color.BLACK)
                useController = showControls
                // Focus follows showControls so that a view without controls does not take D-pad
                // focus.
                isFocusable = showControls
                isFocusableInTouchMode = showControls
                // Hides any controller still showing from an earlier state.
                if (!showControls) hideController()
                this.player = player
                keepScreenOn = true
            }
        },
        modifier = Modifier.fillMaxSize(),
        update = { view ->
            view.player = player
            view.useController = showControls
            view.isFocusable = showControls
            view.isFocusableInTouchMode = showControls
            if (!showControls) view.hideController()
        },
        onRelease = { view -> view.player = null },
    )
}

// Black overlay showing a loading label, or the error message with a retry button.
@Composable
private fun PlayerStatus(active: Boolean, message: String?, onRetry: () -> Unit) {
    // With neither loading nor an error, nothing is drawn and the video stays visible.
    if (!active && message == null) return
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        // A message takes precedence over active, so an error replaces the loading label.
        if (message == null) {
            MacawText("LOADING…", color = MacawAmber, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
        } else {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                MacawText(message, color = MacawError, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(10.dp))
                GuideButton("RETRY", onRetry, enabled = true)
            }
        }
    }
}
