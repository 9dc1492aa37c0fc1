package com.elvimex.tv.data.backend

import com.elvimex.tv.entitlement.ServerMacawEntitlement
import com.elvimex.tv.entitlement.isValid
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * JSON null, missing and whitespace-only values all become null; other values are trimmed.
 */
private fun JSONObject.optNullableString(name: String): String? {
    if (isNull(name)) {
        return null
    }
    return optString(name).trim().ifBlank { null }
}

private fun JSONObject.toServerEntitlement(serverTimeEpochMs: Long): ServerMacawEntitlement {
    val entitlement = ServerMacawEntitlement(
        tier = getString("tier"),
        premium = getBoolean("premium"),
        maxPlaylists = getInt("maxPlaylists"),
        trialEndsAtEpochMs = optNullableString("trialEndsAt")?.toEpochMs(),
        licenseEndsAtEpochMs = optNullableString("licenseEndsAt")?.toEpochMs(),
        serverTimeEpochMs = serverTimeEpochMs,
    )
    // Throws IllegalArgumentException for entitlements that isValid rejects, so none is ever
    // returned.
    require(entitlement.isValid) { "Incomplete or unsupported Macaw entitlement." }
    return entitlement
}

private fun JSONObject.toDiagnosticPolicy(): DeviceDiagnosticPolicy {
    return DeviceDiagnosticPolicy(
        detailed = optBoolean("detailed", false),
        sessionId = optNullableString("sessionId"),
        expiresAtEpochMs = optNullableString("expiresAt")?.toEpochMs(),
    )
}

/**
 * Connection and timeout failures get fixed text; otherwise uses the non-blank message or a
 * generic fallback.
 */
private fun Throwable.readableMessage(): String {
    return when (this) {
        is ConnectException -> "Macaw service is unavailable. Check your connection and try again."
        is SocketTimeoutException -> "The Macaw service took too long to respond. Try again."
        else -> this.message?.takeIf { it.isNotBlank() } ?: "Unable to contact the Macaw service."
    }
}

/**
 * Accepts only the exact UTC millisecond pattern; non-lenient parsing rejects out-of-range fields
 * like month 13 by throwing.
 */
private fun String.toEpochMs(): Long {
    val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
        isLenient = false
    }
    return formatter.parse(this)?.time
        ?: error("Macaw service returned an invalid timestamp.")
}
