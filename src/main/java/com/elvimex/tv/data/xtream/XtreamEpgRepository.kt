package com.elvimex.tv.data.xtream

import java.security.MessageDigest

/** Identifies the guide source; an external URL is reduced to a short SHA-256 prefix. */
fun epgSourceId(credentials: XtreamCredentials): String =
    when (credentials.epgSourceMode) {
        EpgSourceMode.PROVIDER -> "provider"
        EpgSourceMode.EXTERNAL -> {
            val url = credentials.externalEpgUrl.orEmpty().trim()
            // Twelve digest bytes become 24 hex characters; trimming first gives URLs differing
            // only in surrounding whitespace the same id.
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(url.toByteArray(Charsets.UTF_8))
                .take(12)
                .joinToString(separator = "") { byte -> "%02x".format(byte) }
            "external:$digest"
        }
    }
