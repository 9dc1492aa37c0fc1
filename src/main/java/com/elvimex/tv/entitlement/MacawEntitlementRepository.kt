/*
 * Keeps the latest server-issued Macaw entitlement in private SharedPreferences and turns it back
 * into a MacawEntitlementState whenever it is read. applyServerEntitlement writes a full snapshot,
 * including the server time and the device time at receipt, and then reloads it.
 * requireServerRefresh clears the verified flag and also reloads. load estimates the current
 * server time from elapsed device time, keeps that estimate from moving backwards by saving it on
 * each call, and grants premium only while the snapshot is at most a day old, its tier window is
 * open and the server's premium flag is set.
 */
package com.elvimex.tv.entitlement

import android.content.Context
import android.content.SharedPreferences

/**
 * Durable client projection of the backend Macaw entitlement.
 *
 * The server is authoritative. The projection is evaluated against server
 * time and expires after the offline window.
 */
class MacawEntitlementRepository(
    context: Context,
    preferencesName: String = PREFERENCES_NAME,
) {
    private val preferences = context.applicationContext.getSharedPreferences(
        preferencesName,
        Context.MODE_PRIVATE,
    )

    /**
     * Callers can pass in the device time. Each verified load saves the evaluated server time, so
     * load is not a read-only call.
     */
    fun load(wallClockEpochMs: Long = System.currentTimeMillis()): MacawEntitlementState {
        removeLegacyLocalEntitlement()
        val verified = preferences.getBoolean(KEY_VERIFIED, false)
        // An unverified store gives all-default state (FREE, "unknown" tier, not
        // backend-verified); only the revision counter is carried over.
        if (!verified) {
            return MacawEntitlementState(
                nowEpochMs = wallClockEpochMs,
                verificationRevision = preferences.getLong(KEY_REVISION, 0L),
            )
        }

        // Server time advances by elapsed wall time and never moves backwards.
        val serverTimeAtReceipt = preferences.getLong(KEY_SERVER_TIME, 0L)
        // If no receipt time was stored, the server time itself stands in for it.
        val wallClockAtReceipt = preferences.getLong(KEY_RECEIVED_WALL_TIME, serverTimeAtReceipt)
        // Example: server time 1,000,000 received at device time 5,000 gives 1,060,000 at device
        // time 65,000. If the device clock is set back to 1,000, the elapsed time is clamped to 0
        // and the estimate stays 1,000,000.
        val trustedFromWallClock =
            serverTimeAtReceipt + (wallClockEpochMs - wallClockAtReceipt).coerceAtLeast(0L)
        val previouslyTrustedServerTime =
            preferences.getLong(KEY_LAST_EVALUATED_SERVER_TIME, serverTimeAtReceipt)
        // Taking the larger value stops a clock rollback from rewinding time. With a saved
        // 1,060,000 and a fresh estimate of 1,000,000, the result is 1,060,000.
        val nowEpochMs = maxOf(previouslyTrustedServerTime, trustedFromWallClock)
        preferences.edit().putLong(KEY_LAST_EVALUATED_SERVER_TIME, nowEpochMs).apply()

        // A missing tier reads as "unknown", which falls through to the else branch and never
        // opens a window.
        val serverTier = preferences.getString(KEY_SERVER_TIER, "unknown") ?: "unknown"
        // Stored values of zero or less come back as null.
        val trialEndsAtEpochMs = preferences.optionalLong(KEY_TRIAL_ENDS_AT)
        val licenseEndsAtEpochMs = preferences.optionalLong(KEY_LICENSE_ENDS_AT)
        val verificationAgeMs = nowEpochMs - serverTimeAtReceipt
        // Trial and annual tiers need an end time that is present and still in the future.
        // Lifetime and not_started have no end. Any other tier string blocks premium.
        val temporalWindowActive = when (serverTier) {
            "trial" -> trialEndsAtEpochMs?.let { nowEpochMs < it } == true
            "annual" -> licenseEndsAtEpochMs?.let { nowEpochMs < it } == true
            "lifetime", "not_started" -> true
            else -> false
        }
        // The age limit is inclusive: exactly 86,400,000 ms (24 hours) after receipt is still
        // premium, and one more millisecond makes it FREE.
        val premium = verificationAgeMs <= MAX_OFFLINE_ENTITLEMENT_AGE_MS &&
            temporalWindowActive &&
            preferences.getBoolean(KEY_PREMIUM, false)

        val activeTier = if (premium) MacawTier.PREMIUM else MacawTier.FREE
        // When premium has lapsed for a tier in expiringTiers, the reported tier becomes "free".
        // Otherwise the raw server tier is passed through.
        val displayedServerTier =
            if (activeTier == MacawTier.FREE && serverTier in expiringTiers) {
                "free"
            } else {
                serverTier
            }
        return MacawEntitlementState(
            tier = activeTier,
            serverTier = displayedServerTier,
            licenseActive = activeTier == MacawTier.PREMIUM && serverTier in licenseTiers,
            trialEndsAtEpochMs = trialEndsAtEpochMs,
            licenseEndsAtEpochMs = licenseEndsAtEpochMs,
            maxPlaylists = preferences.getInt(KEY_MAX_PLAYLISTS, 1).coerceAtLeast(1),
            nowEpochMs = nowEpochMs,
            verifiedByBackend = true,
            verificationAgeMs = verificationAgeMs.coerceAtLeast(0L),
            verificationRevision = preferences.getLong(KEY_REVISION, 0L),
        )
    }

    /**
     * Store only an entitlement received from the server.
     */
    fun applyServerEntitlement(entitlement: ServerMacawEntitlement): MacawEntitlementState {
        // An unsupported tier throws IllegalArgumentException before any write, so the stored
        // snapshot stays as it was.
        require(entitlement.tier in supportedTiers) {
            "Unsupported Macaw entitlement tier."
        }
        // All fields go into one editor batch. Resetting the last evaluated time to the new server
        // time restarts the guard against time moving backwards from this receipt.
        preferences.edit()
            .putLong(KEY_REVISION, preferences.getLong(KEY_REVISION, 0L) + 1L)
            .putBoolean(KEY_VERIFIED, true)
            .putString(KEY_SERVER_TIER, entitlement.tier)
            .putBoolean(KEY_PREMIUM, entitlement.premium)
            .putInt(KEY_MAX_PLAYLISTS, entitlement.maxPlaylists.coerceAtLeast(1))
            .putOptionalLong(KEY_TRIAL_ENDS_AT, entitlement.trialEndsAtEpochMs)
            .putOptionalLong(KEY_LICENSE_ENDS_AT, entitlement.licenseEndsAtEpochMs)
            .putLong(KEY_SERVER_TIME, entitlement.serverTimeEpochMs)
            .putLong(KEY_RECEIVED_WALL_TIME, System.currentTimeMillis())
            .putLong(KEY_LAST_EVALUATED_SERVER_TIME, entitlement.serverTimeEpochMs)
            .apply()
        // SharedPreferences.apply updates the in-memory values at once, so this load already sees
        // the new snapshot.
        return load()
    }

    fun requireServerRefresh(): MacawEntitlementState {
        // Marks the stored entitlement unverified, so premium stays off
        // until the next server entitlement is applied.
        preferences.edit()
            .putBoolean(KEY_VERIFIED, false)
            .putLong(KEY_REVISION, preferences.getLong(KEY_REVISION, 0L) + 1L)
            .apply()
        // The other stored fields remain, and the next applyServerEntitlement overwrites them.
        return load()
    }

    private fun removeLegacyLocalEntitlement() {
        val legacyKeys = listOf(
            LEGACY_KEY_PREMIUM_ACTIVATED,
            LEGACY_KEY_TRIAL_STARTED_AT,
            LEGACY_KEY_TRIAL_ENDS_AT,
        )
        // An editor is created only when at least one old key is present; all three are then
        // removed in one batch.
        if (legacyKeys.none(preferences::contains)) return
        preferences.edit().apply { legacyKeys.forEach { remove(it) } }.apply()
    }

    private fun SharedPreferences.optionalLong(key: String): Long? =
        getLong(key, 0L).takeIf { it > 0L }

    /**
     * A null value removes the key, so an end date the server no longer sends does not outlive it.
     */
    private fun SharedPreferences.Editor.putOptionalLong(
        key: String,
        value: Long?,
    ): SharedPreferences.Editor =
        if (value == null) remove(key) else putLong(key, value)

    private companion object {
        const val PREFERENCES_NAME = "macaw_entitlement"
        const val KEY_VERIFIED = "backend_verified"
        const val KEY_SERVER_TIER = "server_tier"
        const val KEY_PREMIUM = "server_premium"
        const val KEY_MAX_PLAYLISTS = "server_max_playlists"
        const val KEY_TRIAL_ENDS_AT = "server_trial_ends_at"
        const val KEY_LICENSE_ENDS_AT = "server_license_ends_at"
        const val KEY_SERVER_TIME = "server_time"
        const val KEY_RECEIVED_WALL_TIME = "received_wall_time"
        const val KEY_LAST_EVALUATED_SERVER_TIME = "last_evaluated_server_time"
        const val KEY_REVISION = "verification_revision"
        // Offline window, compared in load against the age of the last server receipt.
        const val MAX_OFFLINE_ENTITLEMENT_AGE_MS = 86_400_000L
        const val LEGACY_KEY_PREMIUM_ACTIVATED = "premium_activated"
        const val LEGACY_KEY_TRIAL_STARTED_AT = "trial_started_at"
        const val LEGACY_KEY_TRIAL_ENDS_AT = "trial_ends_at"
    }
}
