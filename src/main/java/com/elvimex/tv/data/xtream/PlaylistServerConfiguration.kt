/*
 * Holds one playlist's server addresses (a primary and two reserves), its shared login and its EPG
 * settings, and turns a chosen slot into XtreamCredentials. Slot URLs are trimmed, and blank ones
 * count as absent. The EPG URL passed into the credentials depends on the source mode.
 */
package com.elvimex.tv.data.xtream

import java.util.Locale

data class PlaylistServerConfiguration(
    val playlistId: String,
    val name: String = "My Playlist",
    val primaryUrl: String,
    val reserveUrl1: String? = null,
    val reserveUrl2: String? = null,
    val activeSlot: PlaylistServerSlot = PlaylistServerSlot.PRIMARY,
    val username: String,
    val password: String,
    val expirationEpochSeconds: Long? = null,
    val epgSourceMode: EpgSourceMode = EpgSourceMode.PROVIDER,
    val externalEpgUrl: String? = null,
    val automaticServerSelectionEnabled: Boolean = false,
    val pinConfigured: Boolean = false,
    val workingExternalEpgUrl: String? = null,
    val lastAutoAttemptedExternalEpgUrl: String? = null,
    val externalEpgActivationPending: Boolean = false,
) {
    /**
     * Yields null when the slot's URL is null or only whitespace; for example, reserveUrl1 = "  "
     * gives null.
     */
    fun urlFor(slot: PlaylistServerSlot): String? =
        when (slot) {
            PlaylistServerSlot.PRIMARY -> primaryUrl
            PlaylistServerSlot.RESERVE_1 -> reserveUrl1
            PlaylistServerSlot.RESERVE_2 -> reserveUrl2
        }?.trim()?.takeIf(String::isNotBlank)

    /**
     * If the active slot has no usable URL, the trimmed primary URL is returned even when it is
     * blank.
     */
    fun getActiveUrl(): String = urlFor(activeSlot) ?: primaryUrl.trim()

    /**
     * In EXTERNAL mode a known working URL takes precedence over the configured externalEpgUrl;
     * other modes pass externalEpgUrl unchanged.
     */
    private fun getActiveExternalEpgUrl(): String? =
        if (epgSourceMode == EpgSourceMode.EXTERNAL) workingExternalEpgUrl ?: externalEpgUrl else externalEpgUrl

    /**
     * Null when the slot has no usable URL.
     */
    fun credentialsFor(slot: PlaylistServerSlot): XtreamCredentials? =
        urlFor(slot)?.let { url ->
            XtreamCredentials(
                url,
                username,
                password,
                playlistId,
                name,
                expirationEpochSeconds,
                epgSourceMode,
                getActiveExternalEpgUrl(),
            )
        }

    fun activeCredentials(): XtreamCredentials =
        XtreamCredentials(getActiveUrl(), username, password, playlistId, name, expirationEpochSeconds, epgSourceMode, getActiveExternalEpgUrl())

    /**
     * Unlike activeCredentials, forces EXTERNAL mode with the configured externalEpgUrl and
     * ignores workingExternalEpgUrl.
     */
    fun externalEpgCandidateCredentials(): XtreamCredentials =
        XtreamCredentials(getActiveUrl(), username, password, playlistId, name, expirationEpochSeconds, EpgSourceMode.EXTERNAL, externalEpgUrl)

    // Slots with a configured URL, keeping only the first slot for each URL (ignoring case and trailing slashes).
    val configuredServerSlots: List<PlaylistServerSlot>
        get() = PlaylistServerSlot.entries.filter { urlFor(it) != null }.distinctBy { urlFor(it).orEmpty().trim().trimEnd('/').lowercase(Locale.ROOT) }
}
