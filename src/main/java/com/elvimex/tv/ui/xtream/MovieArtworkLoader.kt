/*
 * Fetches images over HTTP, downsamples them and keeps them in a shared in-memory LRU cache keyed
 * by kind plus URL. The load method checks the cache first, then hands the fetch to
 * ArtworkRequestCoordinator under the same cache key. Inside that call it checks the cache again,
 * then downloads, retrying once after 600 ms for HERO priority. The download method puts each
 * decoded bitmap into the cache, and every cache read or write is synchronized on the cache
 * object.
 */
package com.elvimex.tv.ui.xtream

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.delay

private const val MaxDownloadBytes = 6 * 1024 * 1024

private const val HeroRetryDelayMs = 600L

object MovieArtworkLoader {
    /**
     * Capacity is 32 * 1024 units, and sizeOf counts KiB, so about 32 MiB in all; a 420x630
     * ARGB_8888 bitmap counts as 1033.
     */
    private val cache = object : LruCache<String, Bitmap>(32 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }

    internal fun cachedSizeKiB(): Int = synchronized(cache) { cache.size() }

    fun cached(url: String?, kind: Kind): Bitmap? = url?.let {
        synchronized(cache) { cache[cacheKey(it, kind)] }
    }

    internal suspend fun load(
        url: String?,
        kind: Kind,
        priority: ArtworkPriority = ArtworkPriority.BACKGROUND
    ): Bitmap? {
        if (url.isNullOrBlank()) return null
        cached(url, kind)?.let { return it }

        return ArtworkRequestCoordinator.load(cacheKey(url, kind), priority) {
            // Checks the cache again, because another load may have filled it after the first
            // check.
            cached(url, kind)?.let { return@load it }

            // Hero artwork gets one retry after a short pause.
            val attempts = if (priority == ArtworkPriority.HERO) 2 else 1
            repeat(attempts) { attempt ->
                download(url, kind)?.let { return@load it }
                // Only waits between attempts, never after the last one, so a final failure
                // returns null without delay.
                if (attempt + 1 < attempts) delay(HeroRetryDelayMs)
            }
            null
        }
    }

    private fun download(url: String, kind: Kind): Bitmap? =
        downloadBitmap(url, MaxDownloadBytes, kind.targetPixels)?.also { bitmap ->
            synchronized(cache) { cache.put(cacheKey(url, kind), bitmap) }
        }

    /**
     * The kind prefix keeps POSTER and BACKDROP bitmaps of one URL as separate entries.
     */
    private fun cacheKey(url: String, kind: Kind): String = "${kind.name}:$url"

    enum class Kind(val targetPixels: Int) {
        POSTER(420),
        BACKDROP(1280)
    }
}

/**
 * Any exception, such as a malformed URL, a timeout or an I/O failure, becomes null through
 * runCatching.
 */
internal fun downloadBitmap(url: String, maxBytes: Int, targetPixels: Int): Bitmap? = runCatching {
    val connection = (URI(url).toURL().openConnection() as HttpURLConnection).apply {
        connectTimeout = 6_000
        readTimeout = 10_000
        instanceFollowRedirects = true
        setRequestProperty("User-Agent", "Macaw-TV/1.0")
    }
    try {
        val bytes = connection.inputStream.use { input ->
            ByteArrayOutputStream().use { output ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var totalBytes = 0
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    totalBytes += read
                    // Bodies over maxBytes give null and are never cached; finally still
                    // disconnects.
                    if (totalBytes > maxBytes) return@runCatching null
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
        }
        var sampleSize = 1
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Reads only the dimensions; if they cannot be read, outWidth and outHeight stay negative,
        // the loop does not run and sampleSize stays 1.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // Downsample until the image is at most twice the target size.
        while (
            bounds.outWidth / sampleSize > targetPixels * 2 ||
            bounds.outHeight / sampleSize > targetPixels * 2
        ) {
            sampleSize *= 2
        }
        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        // Null when the bytes are not a decodable image, so the caller caches nothing.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    } finally {
        connection.disconnect()
    }
}.getOrNull()
