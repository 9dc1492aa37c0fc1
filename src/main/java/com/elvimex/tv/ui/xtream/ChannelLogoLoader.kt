package com.elvimex.tv.ui.xtream

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI

private const val MaxLogoBytes = 1024 * 1024

private const val LogoTargetPixels = 128

object ChannelLogoLoader {
    /**
     * Capacity is in KiB because sizeOf returns KiB, so roughly 8 MiB of bitmaps.
     */
    private val cache = object : LruCache<String, Bitmap>(8 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }

    internal fun cachedSizeKiB(): Int = synchronized(cache) { cache.size() }

    fun cached(url: String?): Bitmap? = url?.let { synchronized(cache) { cache[it] } }

    suspend fun load(url: String?): Bitmap? {
        if (url.isNullOrBlank()) return null
        cached(url)?.let { return it }
        // Logos share the background download pool with movie artwork.
        return ArtworkRequestCoordinator.load("LOGO:$url", ArtworkPriority.BACKGROUND) {
            cached(url) ?: download(url)
        }
    }

    /**
     * Any failure, such as a bad URL, network error or timeout, yields null.
     */
    private fun download(url: String): Bitmap? = runCatching {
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
                        if (totalBytes > MaxLogoBytes) return@runCatching null
                        output.write(buffer, 0, read)
                    }
                    output.toByteArray()
                }
            }
            var sampleSize = 1
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            while (
                bounds.outWidth / sampleSize > LogoTargetPixels * 2 ||
                bounds.outHeight / sampleSize > LogoTargetPixels * 2
            ) {
                sampleSize *= 2
            }
            val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)?.also { bitmap ->
                synchronized(cache) { cache.put(url, bitmap) }
            }
        } finally {
            connection.disconnect()
        }
    }.getOrNull()
}
