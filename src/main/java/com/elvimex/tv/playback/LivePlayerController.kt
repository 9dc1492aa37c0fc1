/*
 * Drives one ExoPlayer through starting, backgrounding, resuming and recovering from errors, and
 * reports buffering, final failures and per-session metrics through callbacks and the log. play()
 * stores a Request and calls start(), which builds the media item and prepares the player. The
 * listener turns buffering into a delayed startup check and errors into recover(), which either
 * schedules retry() back into start() or ends in fail(). Delayed callbacks compare against a token
 * from PlaybackSessionGuard, and finishSession() invalidates that token. Handler callbacks run on
 * the main looper and share plain, unsynchronized fields with the listener.
 */
package com.elvimex.tv.playback

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.os.HandlerCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultAllocator
import java.util.Locale

fun shouldReconnectSameUrl(
    errorCode: Int,
    httpStatusCode: Int? = null,
): Boolean = when (errorCode) {
    // Generic I/O errors and connection failures or timeouts always qualify, with no status check.
    PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
    -> true
    // Only these transient statuses qualify. For example, 503 gives true and 404 gives false, and
    // a null status is never in the set, so it gives false.
    PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> httpStatusCode in setOf(
        408,
        425,
        429,
        500,
        502,
        503,
        504,
    )
    else -> false
}

/**
 * True for any decoding failure, or for a player timeout whose cause has the simple class name
 * StuckPlayerException exactly; any other timeout gives false.
 */
fun shouldRestartDecoder(
    errorCode: Int,
    causeClassName: String? = null,
): Boolean = errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED ||
    (errorCode == PlaybackException.ERROR_CODE_TIMEOUT && causeClassName == "StuckPlayerException")

/**
 * Clamps each number into a fixed range before logging: a duration of 5_000_000 ms becomes
 * 3_600_000 and a negative count becomes 0. The profile name is lower-cased with the root locale,
 * so LIVE gives live.
 */
fun playbackMetricMetadata(
    profile: PlaybackProfile,
    durationMs: Long,
    bufferCount: Int,
    bufferDurationMs: Long,
    retryCount: Int,
    outcome: String,
): Map<String, Any> = mapOf(
    "durationMs" to durationMs.coerceIn(0L, 3_600_000L),
    "bufferCount" to bufferCount.coerceIn(0, 10_000),
    "bufferDurationMs" to bufferDurationMs.coerceIn(0L, 3_600_000L),
    "retryCount" to retryCount.coerceIn(0, 100),
    "playbackProfile" to profile.name.lowercase(Locale.ROOT),
    "outcome" to outcome,
)

/**
 * One ExoPlayer for the live guide, catch-up and on-demand playback. A failure is first met by
 * the recovery policies beside this file (a format fallback, one reconnect to the same URL, one
 * decoder restart); only when they are spent does [onFailure] report it.
 */
class LivePlayerController(
    context: Context,
    private val onBuffering: (Boolean) -> Unit = {},
    private val onFailure: (LivePlaybackFailure) -> Unit = {},
    private val profile: PlaybackProfile = PlaybackProfile.LIVE,
) {
    // Per-play state. mimeType and formatFallbackUsed change during recovery and are never reset,
    // so the format fallback happens at most once per play() call. started is set by the first
    // start() and decides whether onStart() resumes at a position or at the default.
    private class Request(
        val channelId: Int,
        val title: String,
        val url: String,
        val isCatchup: Boolean,
        var mimeType: String?,
        var formatFallbackUsed: Boolean = false,
        var started: Boolean = false,
    )

    private val appContext = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    // Kept in a field so the memory probe can read its allocated bytes; the true flag makes the
    // allocator trim its memory on reset.
    private val allocator = DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE)
    private val sessionGuard = PlaybackSessionGuard()
    // Reset on every play() and whenever playback reaches READY, so each recovery kind can be
    // spent again after a successful start.
    private val recoveryBudget = PlaybackRecoveryBudget()
    private val networkPathMonitor = PlaybackNetworkPathMonitor()

    // Buffer durations, the byte target and the HTTP timeouts all come from the profile. A null
    // targetBufferBytes becomes C.LENGTH_UNSET, which leaves the size target to
    // DefaultLoadControl, and redirects may switch between http and https.
    val player: ExoPlayer = ExoPlayer.Builder(appContext)
        .setLoadControl(
            DefaultLoadControl.Builder()
                .setAllocator(allocator)
                .setBufferDurationsMs(
                    profile.minBufferMs,
                    profile.maxBufferMs,
                    profile.bufferForPlaybackMs,
                    profile.bufferAfterRebufferMs,
                )
                .setTargetBufferBytes(profile.targetBufferBytes ?: C.LENGTH_UNSET)
                .setPrioritizeTimeOverSizeThresholds(profile.prioritizeTimeOverBufferSize)
                .build(),
        )
        .setMediaSourceFactory(
            DefaultMediaSourceFactory(
                DefaultHttpDataSource.Factory()
                    .setConnectTimeoutMs(profile.connectTimeoutMs)
                    .setReadTimeoutMs(profile.readTimeoutMs)
                    .setAllowCrossProtocolRedirects(true),
            ),
        )
        .build()

    // Null unless PlaybackMemoryProbe.enabled accepts the profile, and each use goes through ?.
    private val memoryProbe =
        if (PlaybackMemoryProbe.enabled(profile)) PlaybackMemoryProbe(appContext, player, allocator) else null
    private var request: Request? = null
    // Token of the latest start or retry; the buffering timeout captures it and acts only while
    // sessionGuard reports it active.
    private var token = sessionGuard.begin()
    // True between onStop() and onStart(). While it is set, play() only records the request and
    // delayed retries do nothing.
    private var stopped = false
    // Zero means no open metrics session, so finishSession() logs nothing.
    private var startedAtMs = 0L
    private var bufferCount = 0
    // Zero when no buffering span is open; endBuffering() folds an open span into
    // bufferDurationMs.
    private var bufferStartedAtMs = 0L
    private var bufferDurationMs = 0L
    private var retryCount = 0

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            // State changes that arrive after stopAndClear() or release() have cleared the request
            // are ignored.
            val current = request ?: return
            when (playbackState) {
                Player.STATE_BUFFERING -> {
                    // Counts every entry into buffering, including the first load.
                    bufferCount += 1
                    bufferStartedAtMs = SystemClock.elapsedRealtime()
                    onBuffering(true)
                    // The timeout captures this moment's token and request. It is posted under
                    // BUFFERING_TIMEOUT_TOKEN, so start(), retry(), endBuffering() and onStop()
                    // can cancel it without removing retry runnables.
                    val expected = token
                    HandlerCompat.postDelayed(
                        handler,
                        { if (sessionGuard.isActive(expected)) onStartupTimeout(current) },
                        BUFFERING_TIMEOUT_TOKEN,
                        profile.bufferingTimeoutMs,
                    )
                }
                Player.STATE_READY -> {
                    endBuffering()
                    recoveryBudget.reset()
                    // Logs whatever non-null record the monitor returns for this ready state.
                    networkPathMonitor.onPlaybackReady(appContext.playbackNetworkSnapshot())
                        ?.let { Log.i(TAG, it.toString()) }
                }
                else -> endBuffering()
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            // Errors that arrive with no current request are dropped.
            request?.let { recover(it, error) }
        }
    }

    init {
        player.addListener(listener)
    }

    fun play(channelId: Int, title: String, url: String, isCatchup: Boolean = false) {
        // Closes the previous session first, so its metrics are logged with outcome replaced
        // before the counters below are reset.
        finishSession("replaced")
        request = Request(channelId, title, url, isCatchup, initialStreamMimeType(url))
        recoveryBudget.reset()
        retryCount = 0
        bufferCount = 0
        bufferDurationMs = 0L
        startedAtMs = SystemClock.elapsedRealtime()
        // Tells the caller that any earlier failure no longer applies.
        onFailure(LivePlaybackFailure.None)
        memoryProbe?.start()
        // While stopped, the request is only stored. onStart() begins it later at the default
        // position, because started is still false.
        if (!stopped) start(request!!, C.TIME_UNSET)
    }

    fun stopAndClear() {
        // Unlike onStop(), this drops the request, so a later onStart() has nothing to restart and
        // a delayed retry finds request null and does nothing.
        finishSession("stopped")
        request = null
        memoryProbe?.stop()
        player.stop()
        player.clearMediaItems()
    }

    fun release() {
        finishSession("released")
        request = null
        memoryProbe?.stop()
        // Removes every queued callback, retry runnables included, not only buffering timeouts.
        handler.removeCallbacksAndMessages(null)
        player.removeListener(listener)
        player.release()
    }

    /** Back in the foreground: a live stream restarts at its edge, catch-up where it was. */
    fun onStart() {
        // Acts only after an onStop(); calling it twice in a row does nothing the second time.
        if (!stopped) return
        stopped = false
        // A request that never reached start() begins at its default position.
        request?.let { start(it, if (it.started) resumePosition(it) else C.TIME_UNSET) }
    }

    fun onStop() {
        if (stopped) return
        stopped = true
        // The metrics session stays open here, unlike in finishSession(), so background time still
        // counts toward durationMs.
        sessionGuard.invalidate()
        handler.removeCallbacksAndMessages(BUFFERING_TIMEOUT_TOKEN)
        endBuffering()
        player.stop()
    }

    private fun start(current: Request, positionMs: Long) {
        // Each start takes a fresh token, so timeouts posted from now on belong to this attempt.
        token = sessionGuard.begin()
        current.started = true
        handler.removeCallbacksAndMessages(BUFFERING_TIMEOUT_TOKEN)
        val mediaItem = MediaItem.Builder()
            .setUri(current.url)
            .setMimeType(current.mimeType)
            .setMediaMetadata(MediaMetadata.Builder().setTitle(current.title).build())
            .build()
        // A positionMs of C.TIME_UNSET selects the item's default position, which for a live
        // stream is at its live edge.
        player.setMediaItem(mediaItem, positionMs)
        player.playWhenReady = true
        // playWhenReady is set before prepare(), so playback begins as soon as enough is buffered.
        player.prepare()
    }

    // Only catch-up, or a profile that asks for it, keeps the current position (negative values
    // clamp to 0); otherwise a live stream rejoins at its default position.
    private fun resumePosition(current: Request): Long =
        if (profile.resumePositionAfterReconnect || current.isCatchup) {
            player.currentPosition.coerceAtLeast(0L)
        } else {
            C.TIME_UNSET
        }

    // Tries remedies in a fixed order: a one-off format fallback with no delay, then a budgeted
    // same-URL reconnect, or else a budgeted decoder restart. Anything left over goes to fail().
    private fun recover(current: Request, error: PlaybackException) {
        // Set only when the cause is an HTTP status error; its code and headers steer the
        // reconnect.
        val httpError = error.cause as? HttpDataSource.InvalidResponseCodeException
        val fallbackMimeType = alternateStreamMimeType(current.url, current.mimeType, error.errorCode)
        if (fallbackMimeType != null && !current.formatFallbackUsed) {
            current.formatFallbackUsed = true
            current.mimeType = fallbackMimeType
            // Because formatFallbackUsed stays set, a second format error for this request falls
            // through to the other remedies.
            retry(current, 0L)
            return
        }
        if (shouldReconnectSameUrl(error.errorCode, httpError?.responseCode) &&
            recoveryBudget.tryAcquire(PlaybackRecoveryKind.SAME_STREAM)
        ) {
            // An HTTP error waits for the delay that retryAfterDelayMs derives from its headers.
            // When that gives null, no reconnect is scheduled and the error goes on to fail().
            val delayMs = if (httpError != null) {
                retryAfterDelayMs(httpError.headerFields)
            } else {
                MINIMUM_RECOVERY_DELAY_MS
            }
            if (delayMs != null) {
                retry(current, delayMs)
                return
            }
        } else if (shouldRestartDecoder(error.errorCode, error.cause?.javaClass?.simpleName) &&
            recoveryBudget.tryAcquire(PlaybackRecoveryKind.DECODER_RESTART)
        ) {
            // A decoder restart prepares the same item again at once.
            retry(current, 0L)
            return
        }
        val network = appContext.playbackNetworkSnapshot()
        fail(
            current,
            when {
                // For example, a connection timeout on an unvalidated network gives
                // NETWORK_UNAVAILABLE, and a 429 that was not retried gives PROVIDER_BUSY. Any
                // other error gives the Media3 code name, such as ERROR_CODE_DECODING_FAILED.
                !network.validated && error.errorCode in NETWORK_ERROR_CODES -> "NETWORK_UNAVAILABLE"
                httpError?.responseCode == 429 -> "PROVIDER_BUSY"
                else -> error.errorCodeName
            },
        )
    }

    // Draws on the same SAME_STREAM budget as reconnects after errors, until READY or play()
    // resets it.
    private fun onStartupTimeout(current: Request) {
        if (recoveryBudget.tryAcquire(PlaybackRecoveryKind.SAME_STREAM)) {
            retry(current, MINIMUM_RECOVERY_DELAY_MS)
            return
        }
        networkPathMonitor.onFinalStartupTimeout(current.channelId, appContext.playbackNetworkSnapshot())
            ?.let { Log.w(TAG, it.toString()) }
        // Stops the player before reporting, so the stalled load does not keep running.
        player.stop()
        fail(current, "STARTUP_TIMEOUT")
    }

    // Counts the attempt for metrics and reads the resume position now, before the delay. The
    // runnable carries no buffering token, so only release() removes it; instead it checks the
    // token, the identity of the request and stopped before restarting.
    private fun retry(current: Request, delayMs: Long) {
        retryCount += 1
        val position = resumePosition(current)
        // The new token is taken at once so the delayed start belongs to this attempt; start()
        // then takes another.
        val expected = sessionGuard.begin().also { token = it }
        handler.removeCallbacksAndMessages(BUFFERING_TIMEOUT_TOKEN)
        handler.postDelayed({
            if (sessionGuard.isActive(expected) && request === current && !stopped) start(current, position)
        }, delayMs)
    }

    // Metrics are logged with outcome failed before notifying the caller, so a later
    // stopAndClear() or play() logs nothing more for this request.
    private fun fail(current: Request, technicalCode: String) {
        finishSession("failed")
        onFailure(LivePlaybackFailure.Error(current.channelId, technicalCode))
    }

    private fun endBuffering() {
        handler.removeCallbacksAndMessages(BUFFERING_TIMEOUT_TOKEN)
        // Guarded so that a call with no open span adds nothing, yet onBuffering(false) is still
        // sent every time.
        if (bufferStartedAtMs != 0L) {
            bufferDurationMs += SystemClock.elapsedRealtime() - bufferStartedAtMs
            bufferStartedAtMs = 0L
        }
        onBuffering(false)
    }

    /** Ends the current session: stale callbacks are dropped and its metrics are logged once. */
    private fun finishSession(outcome: String) {
        sessionGuard.invalidate()
        handler.removeCallbacksAndMessages(BUFFERING_TIMEOUT_TOKEN)
        // A finished session returns here because startedAtMs is zeroed below, so fail() followed
        // by stopAndClear() logs only once. For example, a session started at 10_000 and finished
        // at 70_000 gives a durationMs of 60_000.
        if (request == null || startedAtMs == 0L) return
        endBuffering()
        Log.i(
            TAG,
            playbackMetricMetadata(
                profile,
                SystemClock.elapsedRealtime() - startedAtMs,
                bufferCount,
                bufferDurationMs,
                retryCount,
                outcome,
            ).toString(),
        )
        startedAtMs = 0L
    }

    private companion object {
        const val TAG = "MacawLivePlayer"
        /**
         * Identity object that tags buffering-timeout messages, so removeCallbacksAndMessages can
         * remove only those.
         */
        val BUFFERING_TIMEOUT_TOKEN = Any()
        /**
         * The errors that count as network loss when the network snapshot is not validated.
         */
        val NETWORK_ERROR_CODES = setOf(
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
        )
    }
}
