/*
 * Immutable value holding a server URL, username and password, plus optional playlist, expiry and
 * EPG settings that default to null, except EPG mode, which defaults to PROVIDER.
 */
package com.elvimex.tv.data.xtream

data class XtreamCredentials(
    val serverUrl: String,
    val username: String,
    val password: String,
    val playlistId: String? = null,
    val playlistName: String? = null,
    val expirationEpochSeconds: Long? = null,
    val epgSourceMode: EpgSourceMode = EpgSourceMode.PROVIDER,
    val externalEpgUrl: String? = null,
)
