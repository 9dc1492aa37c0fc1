package com.elvimex.tv.ui.xtream

import android.graphics.Bitmap
import android.util.LruCache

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
    private fun download(url: String): Bitmap? =
        downloadBitmap(url, MaxLogoBytes, LogoTargetPixels)?.also { bitmap ->
            synchronized(cache) { cache.put(url, bitmap) }
        }
}
