/*
 * Trims, validates and saves edits to a playlist's server URLs. saveServerUrlEdits copies the
 * proposed URL fields onto the original, normalizes them, and rejects them through
 * serverUrlEditError. It calls verify only when the active catalog source changes, then calls
 * upload and commit. It checks isCurrent before verifying, before uploading and after uploading,
 * so a concurrent change stops the save.
 */
package com.elvimex.tv.data.xtream

import java.net.URI

fun PlaylistServerConfiguration.normalizedServerUrls(): PlaylistServerConfiguration {
    val primary = primaryUrl.trim()
    // A reserve URL that is blank after trimming becomes null, so it counts as unset.
    val firstReserve = reserveUrl1?.trim()?.takeIf(String::isNotBlank)
    val secondReserve = reserveUrl2?.trim()?.takeIf(String::isNotBlank)
    return copy(
        primaryUrl = primary,
        reserveUrl1 = firstReserve,
        reserveUrl2 = secondReserve,
        automaticServerSelectionEnabled =
            automaticServerSelectionEnabled && configuredServerSlots.size >= 2,
    )
}

fun serverUrlEditError(candidate: PlaylistServerConfiguration): String? {
    if (candidate.primaryUrl.isBlank()) return "Primary URL is required."
    PlaylistServerSlot.entries.forEach { slot ->
        val raw = candidate.urlFor(slot) ?: return@forEach
        val withScheme = if (raw.startsWith("http://", true) || raw.startsWith("https://", true)) {
            raw
        } else {
            "http://$raw"
        }
        // A URI syntax exception from the constructor becomes false, which yields the format
        // error.
        val valid = runCatching {
            val uri = URI(withScheme)
            uri.scheme?.lowercase() in listOf("http", "https") && !uri.host.isNullOrBlank()
        }.getOrDefault(false)
        if (!valid) return "${slot.label} has an invalid URL format."
    }
    val configured = PlaylistServerSlot.entries.mapNotNull(candidate::urlFor)
    if (configured.map { it.trimEnd('/').lowercase() }.toSet().size != configured.size) {
        return "Each server URL must be different."
    }
    // Rejects an edit that clears the URL of the active slot.
    if (candidate.urlFor(candidate.activeSlot) == null) return "Activate another URL before removing the active URL."
    return null
}

suspend fun saveServerUrlEdits(
    original: PlaylistServerConfiguration,
    proposed: PlaylistServerConfiguration,
    isCurrent: () -> Boolean,
    verify: suspend (PlaylistServerConfiguration) -> XtreamLoadResult,
    upload: suspend (PlaylistServerConfiguration) -> String?,
    commit: (PlaylistServerConfiguration, XtreamSession?) -> Unit,
): ServerUrlsSaveResult {
    // Only the URL fields, the active slot and the auto-selection flag come from proposed. Every
    // other field keeps its original value.
    val stable = original.copy(
        primaryUrl = proposed.primaryUrl,
        reserveUrl1 = proposed.reserveUrl1,
        reserveUrl2 = proposed.reserveUrl2,
        activeSlot = proposed.activeSlot,
        automaticServerSelectionEnabled = proposed.automaticServerSelectionEnabled,
    ).normalizedServerUrls()
    serverUrlEditError(stable)?.let { return ServerUrlsSaveResult.Error(it) }

    fun stale(): ServerUrlsSaveResult.Error = ServerUrlsSaveResult.Error(
        "The playlist changed while saving. Reopen Server URLs and try again.",
    )

    if (!isCurrent()) return stale()
    var next = stable
    // Verification is only needed when the active catalog source changes.
    val loaded = if (original.activeCredentials().sameCatalogSource(next.activeCredentials())) {
        null
    } else {
        verify(next)
    }
    val session = when (loaded) {
        null -> null
        is XtreamLoadResult.Success -> {
            // Keeps the previous expiration when the verified session reports none.
            next = next.copy(
                expirationEpochSeconds = loaded.session.credentials.expirationEpochSeconds
                    ?: next.expirationEpochSeconds,
            )
            // The session is given the edited configuration's active credentials.
            loaded.session.copy(credentials = next.activeCredentials())
        }

        is XtreamLoadResult.Error -> return ServerUrlsSaveResult.Error(loaded.message)
    }
    if (!isCurrent()) return stale()
    upload(next)?.let { return ServerUrlsSaveResult.Error(it) }
    // At this point the upload has succeeded but nothing is committed locally.
    if (!isCurrent()) {
        return ServerUrlsSaveResult.Error(
            "Portal sync completed, but this device changed meanwhile. Reopen Server URLs to check the saved settings.",
        )
    }
    commit(next, session)
    return ServerUrlsSaveResult.Success(next, session)
}
