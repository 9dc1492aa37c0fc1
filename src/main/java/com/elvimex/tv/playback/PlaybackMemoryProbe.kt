/*
 * Logs one line at a time of memory figures (heap, native heap, system RAM, allocator bytes and
 * image cache sizes) together with the player's buffered time, video format and state. start()
 * takes an immediate sample, then schedules tick on the main looper every intervalMs until stop(),
 * a failed sample or the end of the budget. Every sample must first be granted by a
 * PlaybackMemoryProbeBudget, which by default is a single object shared by all probes in the
 * process. An exception while sampling disables the instance for good.
 */
package com.elvimex.tv.playback

import android.app.ActivityManager
import android.content.Context
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.upstream.DefaultAllocator

import com.elvimex.tv.ui.xtream.ChannelLogoLoader
import com.elvimex.tv.ui.xtream.MovieArtworkLoader

class PlaybackMemoryProbe(
    context: Context,
    private val player: ExoPlayer,
    private val allocator: DefaultAllocator,
    private val budget: PlaybackMemoryProbeBudget = processBudget,
    private val emit: (String) -> Unit = { Log.i(TAG, it) },
    private val intervalMs: Long = 15_000,
) {
    private val activityManager = context.applicationContext
        .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // Reused for every sample; getMemoryInfo overwrites its fields each time.
    private val memoryInfo = ActivityManager.MemoryInfo()
    private val handler = Handler(Looper.getMainLooper())
    private var running = false
    // Set by a failed sample and never cleared, so start() returns at once afterwards.
    private var failed = false
    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            sample("periodic")
            // With the defaults, samples at 0, 15 s and so on up to 165 s make twelve, after which
            // canContinue is false and the chain stops.
            if (running && budget.canContinue(SystemClock.elapsedRealtime())) {
                handler.postDelayed(this, intervalMs)
            } else {
                running = false
            }
        }
    }

    init {
        require(intervalMs > 0)
    }

    fun start() {
        // Stopping first removes any queued tick, so repeated start() calls never run two chains.
        stop()
        if (failed) return
        if (!budget.canContinue(SystemClock.elapsedRealtime())) return
        running = true
        sample("before_prepare")
        // A failed sample calls stop(), so running is checked again before scheduling.
        if (running && budget.canContinue(SystemClock.elapsedRealtime())) {
            handler.postDelayed(tick, intervalMs)
        } else {
            running = false
        }
    }

    fun stop() {
        running = false
        handler.removeCallbacks(tick)
    }

    private fun sample(phase: String) {
        val now = SystemClock.elapsedRealtime()
        // A refused grant, such as one less than minIntervalMs after the last sample, emits
        // nothing but leaves the chain running.
        if (!budget.acquire(now)) return
        try {
            activityManager.getMemoryInfo(memoryInfo)
            val runtime = Runtime.getRuntime()
            val format = player.videoFormat
            val sampleBuffer = allocator.totalBytesAllocated
            val bufferedMs = player.totalBufferedDuration.coerceAtLeast(0L)
            emit(
                "build=release-1.0.14-final " +
                    "elapsedMs=$now phase=$phase profile=vod " +
                    "sampleBufferBytes=$sampleBuffer bufferedMs=$bufferedMs " +
                    "heapUsedBytes=${runtime.totalMemory() - runtime.freeMemory()} " +
                    "heapMaxBytes=${runtime.maxMemory()} " +
                    "nativeAllocatedBytes=${Debug.getNativeHeapAllocatedSize()} " +
                    "artworkCacheKiB=${MovieArtworkLoader.cachedSizeKiB()} " +
                    "logoCacheKiB=${ChannelLogoLoader.cachedSizeKiB()} " +
                    "availableRamBytes=${memoryInfo.availMem} " +
                    "lowMemory=${memoryInfo.lowMemory} " +
                    "lowMemoryThresholdBytes=${memoryInfo.threshold} " +
                    "videoType=${memoryProbeVideoType(format?.sampleMimeType)} " +
                    "width=${format?.width ?: -1} height=${format?.height ?: -1} " +
                    "state=${player.playbackState} playing=${player.isPlaying}",
            )
        } catch (e: Exception) {
            // Any exception, from the system service, the player or the caches, ends sampling for
            // this instance.
            failed = true
            stop()
        }
    }

    companion object {
        const val TAG = "MacawMemoryProbe"
        private val processBudget = PlaybackMemoryProbeBudget()

        fun enabled(profile: PlaybackProfile): Boolean = false
    }
}
