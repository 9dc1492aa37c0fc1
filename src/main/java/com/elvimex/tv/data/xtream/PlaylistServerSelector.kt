/*
 * Picks a working Xtream server for a playlist by probing its saved URL slots one at a time. It
 * returns either a copy of the configuration with the chosen slot made active, or an Unavailable
 * result carrying every probe made. select orders and filters the slots, probe runs one timed
 * connection test per slot, and selectFromProbes decides the outcome from the collected probes. A
 * shared, atomically incremented operation id lets a newer call supersede an older one. The older
 * loop then stops probing, and its result is replaced with a superseded message.
 */
package com.elvimex.tv.data.xtream

import android.os.SystemClock
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.withTimeoutOrNull

/**
 * probeConnection takes the credentials and a per-request timeout in milliseconds; the clock is
 * injectable so latency can be measured with a fake time source.
 */
class PlaylistServerSelector(
    private val probeConnection: suspend (XtreamCredentials, Int) -> XtreamConnectionTestResult,
    private val elapsedRealtimeMs: () -> Long = SystemClock::elapsedRealtime
) {
    constructor(client: XtreamClient) : this(client::testConnection)

    /**
     * Holds the id of the newest operation, and only a call holding this value may return a
     * Selected result; it starts at 0, so issued ids start at 1.
     */
    private val latestOperationId = AtomicLong(0)

    /**
     * The default operationId starts a new operation, so a call that passes none supersedes any
     * call still running.
     */
    suspend fun select(
        configuration: PlaylistServerConfiguration,
        deviceNetworkAvailable: Boolean = true,
        excludedSlots: Set<PlaylistServerSlot> = emptySet(),
        operationId: Long = beginExternalOperation()
    ): ServerSelectionResult {
        // Puts the active slot first, then the configured order, without duplicates, excluded
        // slots or slots lacking a URL; for example, active RESERVE_1 with configured PRIMARY,
        // RESERVE_1, RESERVE_2 gives RESERVE_1, PRIMARY, RESERVE_2.
        val slots = (listOf(configuration.activeSlot) + configuration.configuredServerSlots)
            .distinct()
            .filter { slot -> configuration.urlFor(slot) != null && slot !in excludedSlots }

        // With no network, every slot is reported offline without any probe call.
        if (!deviceNetworkAvailable) {
            val probes = slots.map { slot ->
                ServerProbeResult(
                    slot = slot,
                    health = ServerProbeHealth.DEVICE_OFFLINE,
                    latencyMs = null,
                    expirationEpochSeconds = null,
                    failure = XtreamConnectionFailure.NETWORK_UNAVAILABLE,
                    message = "This device is offline. Check its network connection."
                )
            }
            return currentResultOrSuperseded(
                operationId = operationId,
                result = ServerSelectionResult.Unavailable(
                    probes = probes,
                    message = "This device is offline. Check its network connection."
                )
            )
        }

        val probes = mutableListOf<ServerProbeResult>()
        for (slot in slots) {
            // Stops probing once a newer operation has started; the probes gathered so far still
            // go into the superseded result.
            if (!isCurrent(operationId)) break
            val result = probe(configuration, slot)
            probes += result
            // A healthy server ends the search; account or offline failures apply to every server.
            if (result.isHealthy ||
                result.failure.isAccountOrOfflineFailure()
            ) {
                break
            }
        }
        return currentResultOrSuperseded(
            operationId = operationId,
            result = selectFromProbes(configuration, probes, excludedSlots)
        )
    }

    fun isCurrent(result: ServerSelectionResult.Selected): Boolean {
        // beginExternalOperation hands out ids from 1 upward, so a result carrying 0 is accepted
        // whatever the counter holds.
        return result.operationId == 0L || result.operationId == latestOperationId.get()
    }

    fun beginExternalOperation(): Long = latestOperationId.incrementAndGet()

    fun currentOperationId(): Long = latestOperationId.get()

    fun isCurrent(operationId: Long): Boolean = operationId == latestOperationId.get()

    /**
     * Only the newest operation keeps its result, with a Selected stamped with its id; a stale
     * result becomes Unavailable with SUPERSEDED_MESSAGE but keeps its probes.
     */
    private fun currentResultOrSuperseded(
        operationId: Long,
        result: ServerSelectionResult
    ): ServerSelectionResult = if (operationId == latestOperationId.get()) {
        when (result) {
            is ServerSelectionResult.Selected -> result.copy(operationId = operationId)
            is ServerSelectionResult.Unavailable -> result
        }
    } else {
        ServerSelectionResult.Unavailable(
            probes = when (result) {
                is ServerSelectionResult.Selected -> result.probes
                is ServerSelectionResult.Unavailable -> result.probes
            },
            message = SUPERSEDED_MESSAGE
        )
    }

    internal fun selectFromProbes(
        configuration: PlaylistServerConfiguration,
        probes: List<ServerProbeResult>,
        excludedSlots: Set<PlaylistServerSlot> = emptySet()
    ): ServerSelectionResult {
        // One account or offline failure on a non-excluded slot makes the whole playlist
        // unavailable, even if another probe was healthy.
        val accountFailure = probes.firstOrNull { probe ->
            probe.slot !in excludedSlots && probe.failure.isAccountOrOfflineFailure()
        }
        if (accountFailure != null) {
            return ServerSelectionResult.Unavailable(
                probes = probes,
                message = accountFailure.message ?: "This playlist is unavailable."
            )
        }

        val healthy = probes.filter {
            it.isHealthy && it.slot !in excludedSlots
        }
        // With no healthy probe, the first probe's message is shown, falling back to generic text
        // when probes is empty or that message is null.
        if (healthy.isEmpty()) {
            return ServerSelectionResult.Unavailable(
                probes = probes,
                message = probes.firstOrNull()?.message ?: "None of the saved servers is available."
            )
        }

        // Prefer the active slot; otherwise take the first healthy slot in configured order.
        val selectedSlot = probes
            .firstOrNull {
                it.slot == configuration.activeSlot &&
                    it.isHealthy &&
                    it.slot !in excludedSlots
            }
            ?: configuration.configuredServerSlots.firstNotNullOf { slot ->
                healthy.firstOrNull { probe -> probe.slot == slot }
            }

        // The chosen slot becomes active, and its probe's expiration replaces the saved one only
        // when the server reported one.
        return ServerSelectionResult.Selected(
            configuration = configuration.copy(
                activeSlot = selectedSlot.slot,
                expirationEpochSeconds = selectedSlot.expirationEpochSeconds
                    ?: configuration.expirationEpochSeconds
            ),
            probes = probes
        )
    }

    private suspend fun probe(
        configuration: PlaylistServerConfiguration,
        slot: PlaylistServerSlot
    ): ServerProbeResult {
        // A slot without credentials fails as INVALID_URL without touching the network.
        val credentials = configuration.credentialsFor(slot) ?: return ServerProbeResult(
            slot = slot,
            health = ServerProbeHealth.UNAVAILABLE,
            latencyMs = null,
            expirationEpochSeconds = null,
            failure = XtreamConnectionFailure.INVALID_URL,
            message = "This URL is not configured."
        )

        val started = elapsedRealtimeMs()
        val result = try {
            // The outer limit is twice the per-request timeout, so a call still hanging at 50,000
            // ms becomes SERVER_UNREACHABLE through the null branch.
            withTimeoutOrNull(PROBE_TOTAL_TIMEOUT_MS.toLong()) {
                probeConnection(credentials, PROBE_TIMEOUT_MS)
            }
                ?: XtreamConnectionTestResult.Error(
                    failure = XtreamConnectionFailure.SERVER_UNREACHABLE,
                    message = "The server took too long to respond."
                )
        } catch (cancelled: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of being reported as an
            // unreachable server.
            throw cancelled
        } catch (exception: Exception) {
            // Any other exception is reported as an unreachable server.
            XtreamConnectionTestResult.Error(
                failure = XtreamConnectionFailure.SERVER_UNREACHABLE,
                message = "Server cannot be reached. Try again."
            )
        }
        // Latency covers the whole attempt, timeouts included, and is clamped so that an injected
        // clock going backwards cannot give a negative value.
        val latency = (elapsedRealtimeMs() - started).coerceAtLeast(0)

        return when (result) {
            is XtreamConnectionTestResult.Success -> ServerProbeResult(
                slot = slot,
                health = ServerProbeHealth.AVAILABLE,
                latencyMs = latency,
                expirationEpochSeconds = result.expirationEpochSeconds,
                failure = null,
                message = null
            )
            is XtreamConnectionTestResult.Error -> ServerProbeResult(
                slot = slot,
                health = ServerProbeHealth.UNAVAILABLE,
                latencyMs = latency,
                expirationEpochSeconds = null,
                failure = result.failure,
                message = result.message
            )
        }
    }

    companion object {
        const val PROBE_TIMEOUT_MS = 25_000
        const val PROBE_TOTAL_TIMEOUT_MS = PROBE_TIMEOUT_MS * 2
        const val SUPERSEDED_MESSAGE = "A newer server check replaced this one."
    }
}
