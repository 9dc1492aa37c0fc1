/*
 * Derives the profile key that library preferences are scoped by, preferring a playlist id and
 * otherwise hashing the server URL and username.
 */
@file:JvmName("LibraryPreferencesRepositoryKt")

package com.elvimex.tv.data.library

import com.elvimex.tv.data.xtream.XtreamCredentials
import java.security.MessageDigest

fun libraryProfileId(credentials: XtreamCredentials): String {
    // A trimmed, non-blank playlist id wins; a null or whitespace-only one falls back to the hash.
    val playlistId = credentials.playlistId?.trim().orEmpty()
    if (playlistId.isNotBlank()) return playlistId
    return legacyLibraryProfileId(credentials.serverUrl, credentials.username)
}

fun legacyLibraryProfileId(
    serverUrl: String,
    username: String,
): String {
    val server = serverUrl.trim().trimEnd('/').lowercase()
    val user = username.trim()
    val digest = MessageDigest.getInstance("SHA-256")
        .digest("$server\n$user".toByteArray(Charsets.UTF_8))
    // Keeps only the first 12 digest bytes, giving a 24-character lowercase hex string.
    return digest.take(PROFILE_HASH_BYTES).joinToString(separator = "") { byte ->
        "%02x".format(byte.toInt() and 0xff)
    }
}

private const val PROFILE_HASH_BYTES = 12
