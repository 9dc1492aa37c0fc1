/*
 * Checks how MacawEntitlementRepository turns a server entitlement into premium state. Premium
 * needs a backend-verified answer less than a day old and an open trial or licence window. Invalid
 * entitlements are refused. load accepts a time in ms, so the tests move the clock by passing
 * future times instead of waiting.
 */
package com.elvimex.tv.entitlement

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MacawEntitlementRepositoryTest {
    private val repository = MacawEntitlementRepository(ApplicationProvider.getApplicationContext())
    private val now = System.currentTimeMillis()
    private val day = 86_400_000L

    /**
     * The second argument is true for every tier except SERVER_TIER_FREE, and the entitlement is
     * stamped with the test's now.
     */
    private fun server(tier: String, trialEnds: Long? = null, licenseEnds: Long? = null) =
        ServerMacawEntitlement(tier, tier != SERVER_TIER_FREE, 3, trialEnds, licenseEnds, now)

    @Test
    fun premiumOnlyWhileVerifiedFreshAndInsideTheTierWindow() {
        assertFalse(repository.load().premiumEnabled)
        val state = repository.applyServerEntitlement(server(SERVER_TIER_ANNUAL, licenseEnds = now + 30 * day))
        assertTrue(state.premiumEnabled)
        assertTrue(state.licenseActive)
        // More than 24 h without a server refresh turns premium off.
        assertFalse(repository.load(now + day + 60_000L).premiumEnabled)

        // A lifetime tier needs no end date and reads as premium, yet requireServerRefresh returns
        // a state without premium.
        repository.applyServerEntitlement(server(SERVER_TIER_LIFETIME))
        assertTrue(repository.load().premiumEnabled)
        assertFalse(repository.requireServerRefresh().premiumEnabled)

        // Licence window closed.
        repository.applyServerEntitlement(server(SERVER_TIER_ANNUAL, licenseEnds = now + 1_000L))
        // Loading 2 s past a licence that ends 1 s after now reads as lapsed, and serverTier falls
        // back to "free".
        val lapsed = repository.load(System.currentTimeMillis() + 2_000L)
        assertFalse(lapsed.premiumEnabled)
        assertEquals("free", lapsed.serverTier)
    }

    @Test
    fun expiredTrialReadsAsFree() {
        repository.applyServerEntitlement(server(SERVER_TIER_TRIAL, trialEnds = now + 60_000L))
        assertTrue(repository.load().trialActive)
        // Two minutes on, a trial that ended after one minute reads as FREE with trialActive
        // false.
        val expired = repository.load(System.currentTimeMillis() + 120_000L)
        assertEquals(MacawTier.FREE, expired.tier)
        assertEquals("free", expired.serverTier)
        assertFalse(expired.trialActive)
    }

    @Test
    fun unsupportedTierIsRefused() {
        val unknown = server("gold")
        assertFalse(unknown.isValid)
        // A trial with no end time is invalid too.
        assertFalse(server(SERVER_TIER_TRIAL).isValid)
        // applyServerEntitlement throws on an invalid entitlement, and the stored state stays
        // unverified.
        assertThrows(IllegalArgumentException::class.java) { repository.applyServerEntitlement(unknown) }
        assertFalse(repository.load().verifiedByBackend)
    }
}
