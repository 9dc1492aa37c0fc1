/*
 * Names the tier strings a server entitlement may carry, groups them into sets, and checks a
 * server payload for consistency; the composition local supplies a default controller when none is
 * provided.
 */
package com.elvimex.tv.entitlement

import androidx.compose.runtime.staticCompositionLocalOf

const val SERVER_TIER_ANNUAL = "annual"

const val SERVER_TIER_FREE = "free"

const val SERVER_TIER_LIFETIME = "lifetime"

const val SERVER_TIER_NOT_STARTED = "not_started"

const val SERVER_TIER_TRIAL = "trial"

const val SERVER_TIER_UNKNOWN = "unknown"

val LocalMacawEntitlementController =
  staticCompositionLocalOf { MacawEntitlementController() }

internal val supportedTiers =
  setOf(
    SERVER_TIER_NOT_STARTED,
    SERVER_TIER_TRIAL,
    SERVER_TIER_FREE,
    SERVER_TIER_ANNUAL,
    SERVER_TIER_LIFETIME,
  )

internal val expiringTiers = setOf(SERVER_TIER_TRIAL, SERVER_TIER_ANNUAL)

internal val licenseTiers = setOf(SERVER_TIER_ANNUAL, SERVER_TIER_LIFETIME)

/**
 * An "unknown" or other unlisted tier fails; premium must be false only for free, and annual and
 * trial each need their end date set.
 */
val ServerMacawEntitlement.isValid: Boolean
  get() =
    tier in supportedTiers &&
      serverTimeEpochMs > 0L &&
      maxPlaylists >= 1 &&
      premium == (tier != SERVER_TIER_FREE) &&
      (tier != SERVER_TIER_ANNUAL || licenseEndsAtEpochMs != null) &&
      (tier != SERVER_TIER_TRIAL || trialEndsAtEpochMs != null)
