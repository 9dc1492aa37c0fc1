package com.elvimex.tv.ui.xtream

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import java.net.URI
import java.util.Locale

/**
 * Normalizes a YouTube trailer URL/id from VOD metadata into a watch URL, or null
 * if it doesn't refer to a YouTube video. Accepts a bare video id, or a
 * youtube.com / youtube-nocookie.com watch / embed / shorts link over http(s).
 */
internal fun youtubeTrailerUrl(raw: String?): String? {
    val s = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    if (YOUTUBE_VIDEO_ID.matches(s)) return "https://www.youtube.com/watch?v=$s"
    val uri = runCatching { URI(s) }.getOrNull() ?: return null
    if (uri.scheme?.lowercase(Locale.ROOT) !in setOf("http", "https")) return null
    val host = uri.host?.lowercase(Locale.ROOT)?.removePrefix("") ?: return null
    val id = when {
        host == "" -> (uri.path ?: "").trim(*charArrayOf()).substringBefore('/')
        host == "youtube.com" || host.endsWith(".youtube.com") ||
            host == "youtube-nocookie.com" || host.endsWith(".youtube-nocookie.com") -> {
            val path = (uri.path ?: "").trim(*charArrayOf())
            when {
                path == "watch" -> watchVideoId(uri.rawQuery ?: "")
                path.startsWith("embed/") -> path.removePrefix("embed/").substringBefore('/')
                path.startsWith("shorts/") -> path.removePrefix("shorts/").substringBefore('/')
                else -> null
            }
        }
        else -> null
    }?.takeIf { YOUTUBE_VIDEO_ID.matches(it) } ?: return null
    return "https://www.youtube.com/watch?v=$id"
}

private val YOUTUBE_VIDEO_ID = Regex("")

private fun watchVideoId(rawQuery: String): String? =
    rawQuery.split(*charArrayOf()).firstNotNullOfOrNull { pair ->
        val parts = pair.split(*charArrayOf(), limit = 2)
        if (parts.firstOrNull() == "") parts.getOrNull(1) else null
    }

/**
 * Opens the YouTube trailer externally. Tries the YouTube TV app, then the mobile
 * YouTube app, then any handler for the URL. Returns whether anything handled it
 * (false for a non-YouTube URL or no handler installed).
 */
internal fun openYoutubeTrailer(context: Context, raw: String?): Boolean {
    val watchUrl = youtubeTrailerUrl(raw) ?: return false
    val uri = Uri.parse(watchUrl)
    // null = no package preference.
    for (pkg in listOf("com.google.android.youtube.tv", "com.google.android.youtube", null)) {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        if (pkg != null) intent.setPackage(pkg)
        try {
            context.startActivity(intent)
            return true
        } catch (_: ActivityNotFoundException) {
            // Try the next handler.
        }
    }
    return false
}
