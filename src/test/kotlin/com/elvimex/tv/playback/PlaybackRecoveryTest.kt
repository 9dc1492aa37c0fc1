/*
 * Plain JUnit tests of the playback recovery rules: which media3 error codes retry the same URL,
 * which restart the decoder, and how PlaybackRecoveryBudget limits attempts. Only media3
 * error-code constants are used, so no Android runtime is needed.
 */
package com.elvimex.tv.playback

import androidx.media3.common.PlaybackException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaybackRecoveryTest {
    @Test
    fun reconnectOnlyOnTransientNetworkFailures() {
        assertTrue(shouldReconnectSameUrl(PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT))
        // A bad HTTP status reconnects only for 503 and 429; 404 and a missing status do not.
        assertTrue(shouldReconnectSameUrl(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS, 503))
        assertTrue(shouldReconnectSameUrl(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS, 429))
        assertFalse(shouldReconnectSameUrl(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS, 404))
        assertFalse(shouldReconnectSameUrl(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS))
        assertFalse(shouldReconnectSameUrl(PlaybackException.ERROR_CODE_DECODING_FAILED))
    }

    @Test
    fun decoderRestartsOnDecodingFailureOrStuckPlayer() {
        assertTrue(shouldRestartDecoder(PlaybackException.ERROR_CODE_DECODING_FAILED))
        // ERROR_CODE_TIMEOUT restarts the decoder only when the second argument is
        // "StuckPlayerException"; "SocketTimeoutException" with the same code does not.
        assertTrue(shouldRestartDecoder(PlaybackException.ERROR_CODE_TIMEOUT, "StuckPlayerException"))
        assertFalse(shouldRestartDecoder(PlaybackException.ERROR_CODE_TIMEOUT, "SocketTimeoutException"))
        assertFalse(shouldRestartDecoder(PlaybackException.ERROR_CODE_IO_UNSPECIFIED))
    }

    @Test
    fun budgetGivesEachKindOneAttemptUntilReset() {
        // With the default limit each kind gets one attempt: a second SAME_STREAM is refused, a
        // DECODER_RESTART still passes, and attemptCount counts both grants.
        val budget = PlaybackRecoveryBudget()
        assertTrue(budget.tryAcquire(PlaybackRecoveryKind.SAME_STREAM))
        assertFalse(budget.tryAcquire(PlaybackRecoveryKind.SAME_STREAM))
        assertTrue(budget.tryAcquire(PlaybackRecoveryKind.DECODER_RESTART))
        assertEquals(2, budget.attemptCount)
        budget.reset()
        assertTrue(budget.tryAcquire(PlaybackRecoveryKind.DECODER_RESTART))

        // maximumAttempts = 1 caps the total across kinds, so after one SAME_STREAM even a first
        // DECODER_RESTART is refused.
        val single = PlaybackRecoveryBudget(maximumAttempts = 1)
        assertTrue(single.tryAcquire(PlaybackRecoveryKind.SAME_STREAM))
        assertFalse(single.tryAcquire(PlaybackRecoveryKind.DECODER_RESTART))
    }
}
