/*
 * Caches program guide data per profile and guide source, and coordinates full refreshes (manual,
 * automatic and timer-driven), short per-channel top-ups and cleanup of old generations. Each
 * source is addressed by a key built from database name, profile id and source id. Per-key maps
 * hold the running automatic job, the pending timer and its due time, the shared manual refresh
 * and the sampled channels used to judge coverage. A full refresh claims a process-wide flag,
 * takes the key's mutex, stages programs under a new generation, then commits or fails it, records
 * backoff, re-arms the timer and on success schedules cleanup. Enrollment happens in
 * ensureAutomaticRefresh, reached from ensureFullRefresh and ensureFutureCoverage, and timers act
 * only on enrolled keys.
 */
package com.elvimex.tv.data.xtream

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.elvimex.tv.data.backend.MacawDiagnostics
import com.elvimex.tv.data.library.libraryProfileId
import java.net.URI
import java.util.Collections
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.withLock
import java.security.MessageDigest

/** Identifies the guide source; an external URL is reduced to a short SHA-256 prefix. */
fun epgSourceId(credentials: XtreamCredentials): String =
    when (credentials.epgSourceMode) {
        EpgSourceMode.PROVIDER -> EpgCacheStore.PROVIDER_SOURCE_ID
        EpgSourceMode.EXTERNAL -> {
            val url = credentials.externalEpgUrl.orEmpty().trim()
            // The trimmed URL is hashed and only the first 12 digest bytes are kept, each printed
            // as two lowercase hex digits, so the id is "external:" followed by 24 hex characters.
            // URLs that differ only in surrounding whitespace share one id, and so share one cache
            // and one refresh key.
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(url.toByteArray(Charsets.UTF_8))
                .take(12)
                .joinToString(separator = "") { byte -> "%02x".format(byte) }
            "external:$digest"
        }
    }

/**
 * Owns one guide cache database, named by databaseName, plus the coroutine scope and per-key job
 * maps that drive its refreshes. clockMillis and streamEpg are constructor parameters, so the time
 * source and the guide download can be swapped. streamEpg hands program batches to a sink as they
 * arrive and returns a summary result.
 */
internal class XtreamEpgRepository(
    context: Context,
    internal val client: XtreamClient,
    private val refreshAfterMs: Long = DEFAULT_REFRESH_AFTER_MS,
    internal val clockMillis: () -> Long = { System.currentTimeMillis() },
    private val databaseName: String = DEFAULT_DATABASE_NAME,
    private val streamEpg: suspend (
        XtreamCredentials,
        List<XtreamChannel>,
        (List<XtreamProgram>) -> Unit
    ) -> XtreamEpgResult = { credentials, channels, batchSink ->
        StreamXmlTvEpgRef(client)(credentials, channels, batchSink)
    }
) {
    // Used again by scheduleMaintenance to open a separate store on the same database.
    private val appContext = context.applicationContext
    // Main store for reads, staging and commits; close() closes it.
    internal val store = EpgCacheStore(context, databaseName)
    // With SupervisorJob, one failed child ends without cancelling the scope's other refresh,
    // timer, short-refresh and cleanup jobs; close() cancels them all.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Holds jobs under three kinds of key: the full refresh key (automatic refresh), that key plus
    // ":timer" (pending timer), and short-refresh keys. Each job removes only its own entry when
    // it ends.
    internal val refreshJobs = ConcurrentHashMap<String, Job>()
    // One pending manual refresh per full key, shared by every concurrent caller of
    // runManualRefresh for that key.
    private val manualRefreshes = ConcurrentHashMap<String, Deferred<EpgRefreshResult>>()
    // One cleanup job per full key; scheduling a new one cancels the previous one.
    private val maintenanceJobs = ConcurrentHashMap<String, Job>()
    // Channel list from the latest scheduleFullRefresh per key, reused to re-arm the timer when a
    // manual refresh ends.
    private val timerChannels = ConcurrentHashMap<String, List<XtreamChannel>>()
    private val backoffStore = EpgRefreshBackoffStore(appContext, databaseName)
    // Keys enrolled by ensureAutomaticRefresh. scheduleFullRefresh and the timer body do nothing
    // for a key outside this set. cancelFullRefresh, or a source switch in ensureFullRefresh,
    // removes the key.
    internal val automaticSources = Collections.newSetFromMap<String>(ConcurrentHashMap())
    // Up to EpgRefreshPolicy.SAMPLE_CHANNELS channel ids per key, as last observed by
    // ensureFutureCoverage; cachedCoverageEnd measures coverage on these channels.
    private val coverageSampleChannels = ConcurrentHashMap<String, List<Int>>()
    // Guards timerDueAt and activeAutomaticKey, and makes the lookup-or-create of manual refreshes
    // and the timer's firing checks atomic.
    internal val timerLock = Any()
    // Due time, in epoch milliseconds, of the pending timer per key; a timer fires only if its own
    // due time is still the stored one.
    internal val timerDueAt = linkedMapOf<String, Long>()
    // The single key that ensureFullRefresh last targeted; when it changes, the previous key's
    // automatic state and jobs are torn down.
    private var activeAutomaticKey: String? = null
    // Backed by the companion's flow, so collectors see updates from every repository instance in
    // the process, not only this one.
    val updates: SharedFlow<EpgCacheUpdate> = sharedUpdates.asSharedFlow()

    // Returns cached programs grouped by channel id for a window around the current time, read
    // from the currently selected source.
    suspend fun loadCached(
        credentials: XtreamCredentials,
        channels: Collection<XtreamChannel>
    ): Map<Int, List<XtreamProgram>> = withContext(Dispatchers.IO) {
        // Store bounds are epoch seconds. With now at 1,000,000 s, the window runs from 992,800 to
        // 1,172,800 (7,200 s back, 172,800 s ahead).
        val nowSeconds = clockMillis() / 1_000
        store.loadPrograms(
            profileId = libraryProfileId(credentials),
            channelIds = channels.map { it.id },
            earliestEpochSeconds = nowSeconds - DISPLAY_PAST_SECONDS,
            latestEpochSeconds = nowSeconds + DISPLAY_FUTURE_SECONDS,
            sourceId = epgSourceId(credentials)
        )
    }

    // Reads the stored refresh status for the profile and the currently selected source on the IO
    // dispatcher.
    suspend fun status(credentials: XtreamCredentials): EpgRefreshStatus = withContext(Dispatchers.IO) {
        store.status(libraryProfileId(credentials), epgSourceId(credentials))
    }

    // Coalesces manual refreshes per key. The first caller creates a deferred in the repository
    // scope that runs refresh, and later callers await that same deferred. When it ends, a pending
    // timer for the key is re-armed. Because the work lives in the repository scope, a caller's
    // cancellation only abandons its own await.
    internal suspend fun runManualRefresh(
        credentials: XtreamCredentials,
        refresh: suspend () -> EpgRefreshResult
    ): EpgRefreshResult {
        // Checking for cancellation before touching the map means a caller that is already
        // cancelled creates no refresh.
        coroutineContext.ensureActive()
        val profileId = libraryProfileId(credentials)
        val sourceId = epgSourceId(credentials)
        val requestKey = fullRefreshKey(profileId, sourceId)
        // A request made from inside this source's running manual refresh runs in place instead of
        // awaiting the refresh it belongs to.
        val running = manualRefreshes[requestKey]
        // Detection walks the caller's job and each of its parents; awaiting the enclosing
        // deferred from inside it would mean waiting on itself.
        if (running != null && generateSequence(coroutineContext[Job]) { it.parent }.any { it === running }) return refresh()
        // Lookup and creation happen under timerLock, so two callers racing here end up with one
        // deferred.
        val deferred = synchronized(timerLock) {
            // Started lazily so the map entry and completion handler are registered before the
            // body can run. The body's finally also takes timerLock, which this caller holds until
            // the block ends.
            manualRefreshes[requestKey] ?: scope.async(start = CoroutineStart.LAZY) {
                try {
                    val result = refresh()
                    // If this shared refresh was cancelled, for example by cancelFullRefresh or a
                    // source switch, the result is dropped and awaiters receive a cancellation
                    // instead.
                    coroutineContext.ensureActive()
                    result
                } finally {
                    // A pending timer is re-launched for the same due time, with the channels kept
                    // in timerChannels. replace is true because, without it, a pending 10:00 timer
                    // would be kept when 10:00 is requested again (10:00 <= 10:00).
                    synchronized(timerLock) {
                        scheduledRefreshAt(credentials)?.let { dueAt ->
                            scheduleFullRefresh(
                                credentials,
                                timerChannels[requestKey].orEmpty(),
                                dueAt,
                                replace = true
                            )
                        }
                    }
                }
            }.also { created ->
                manualRefreshes[requestKey] = created
                // Removes the entry only if it still maps to this deferred, so a newer refresh
                // registered after a cancellation is kept.
                created.invokeOnCompletion {
                    manualRefreshes.remove(requestKey, created)
                }
                created.start()
            }
        }
        // Waits in the caller's coroutine; the shared deferred keeps running if this caller is
        // cancelled.
        return deferred.await()
    }

    // Reports when the next automatic refresh should happen, in epoch milliseconds, or null for a
    // source with neither an attempt nor a success recorded.
    suspend fun nextRefreshAt(credentials: XtreamCredentials): Long? = withContext(Dispatchers.IO) {
        val current = status(credentials)
        if (current.lastAttemptAt == null && current.lastSuccessfulRefreshAt == null) return@withContext null
        val schedule = nextAutomaticRefreshAt(credentials)
        // With no pending timer, the policy schedule serves as both values.
        val timer = scheduledRefreshAt(credentials) ?: schedule
        val dayBoundary = nextAutomaticRefreshAt(credentials, clockMillis() / 1_000)
        // Takes the earlier of timer and schedule, but not earlier than the time the policy gives
        // when coverage is taken to end now. Example: timer at 10:00, schedule at 12:00 and floor
        // at 11:00 give 11:00.
        maxOf(minOf(timer, schedule), dayBoundary)
    }

    // Only an external source whose URL is http or https with a host is refreshed; anything else
    // returns an error with a default status and starts nothing.
    suspend fun validateAndRefresh(
        credentials: XtreamCredentials,
        channels: List<XtreamChannel>
    ): EpgRefreshResult {
        if (
            credentials.epgSourceMode != EpgSourceMode.EXTERNAL ||
            !validExternalUrl(credentials.externalEpgUrl)
        ) {
            return EpgRefreshResult.Error("Enter a valid HTTP or HTTPS XMLTV URL.", EpgRefreshStatus())
        }
        return refreshNow(credentials, channels)
    }

    // Routed through runManualRefresh, so simultaneous manual requests for one key share a single
    // result.
    suspend fun refreshNow(
        credentials: XtreamCredentials,
        channels: List<XtreamChannel>
    ): EpgRefreshResult = withContext(Dispatchers.IO) {
        runManualRefresh(credentials) {
            // A refresh that is already running, such as an automatic one, is awaited rather than
            // started a second time. This manual request itself does not count.
            val key = fullRefreshKey(libraryProfileId(credentials), epgSourceId(credentials))
            // Covers both a refresh holding the process-wide active flag and a launched automatic
            // job that has not yet reached performFullRefresh.
            if (isFullRefreshActive(key) || refreshJobs[key]?.isActive == true) {
                awaitFullRefresh(credentials, key)
            } else {
                performFullRefresh(credentials, channels)
            }
        }
    }

    // Makes this source the single automatic source. A switch from another source cancels that
    // source's timer, automatic job and manual refresh, and drops its enrollment and coverage
    // sample. The new source is then evaluated through ensureAutomaticRefresh.
    suspend fun ensureFullRefresh(
        credentials: XtreamCredentials,
        channels: List<XtreamChannel>
    ): EpgRefreshDecision = withContext(Dispatchers.IO) {
        val key = fullRefreshKey(libraryProfileId(credentials), epgSourceId(credentials))
        synchronized(timerLock) {
            val previous = activeAutomaticKey
            if (previous != null && previous != key) {
                automaticSources.remove(previous)
                coverageSampleChannels.remove(previous)
                timerDueAt.remove(previous)
                refreshJobs.remove("$previous:timer")?.cancel()
                refreshJobs.remove(previous)?.cancel()
                // Cancelling the shared deferred makes any caller still awaiting it receive a
                // cancellation.
                manualRefreshes.remove(previous)?.cancel()
            }
            // Set under the same lock as the teardown, so ensureFutureCoverage never sees a
            // half-switched source.
            activeAutomaticKey = key
        }
        ensureAutomaticRefresh(credentials, channels)
    }

    // Feeds observed programs into the refresh decision: the end of coverage is derived from the
    // first sampled channels and passed on, so a guide that runs out soon can lead to RETRY_LATER
    // or an immediate refresh.
    suspend fun ensureFutureCoverage(
        credentials: XtreamCredentials,
        channels: List<XtreamChannel>,
        observedProgramsByChannel: Map<Int, List<XtreamProgram>>
    ): EpgRefreshDecision = withContext(Dispatchers.IO) {
        val key = fullRefreshKey(libraryProfileId(credentials), epgSourceId(credentials))
        // Coverage reports for a source other than the active automatic one are answered FRESH and
        // change nothing.
        if (synchronized(timerLock) { activeAutomaticKey != null && activeAutomaticKey != key }) {
            return@withContext EpgRefreshDecision.FRESH
        }
        // An empty observation keeps the previously stored sample rather than clearing it.
        if (observedProgramsByChannel.isNotEmpty()) {
            coverageSampleChannels[fullRefreshKey(libraryProfileId(credentials), epgSourceId(credentials))] =
                observedProgramsByChannel.keys.take(EpgRefreshPolicy.SAMPLE_CHANNELS)
        }
        // Keys and values come from the same map iteration, so the stored sample ids match the
        // channels whose ranges are measured here.
        val coverage = observedProgramsByChannel.values.take(EpgRefreshPolicy.SAMPLE_CHANNELS).map { programs ->
            programs.map { EpgTimeRange(it.startEpochSeconds, it.endEpochSeconds) }
        }
        // Computed in epoch seconds, the same unit as program start and end times.
        val end = EpgRefreshPolicy.coverageEnd(coverage, clockMillis() / 1_000)
        ensureAutomaticRefresh(credentials, channels, end)
    }

    // Runs one full guide import for a key, or joins one already running. An automatic call
    // re-checks the schedule first and may return without importing. Programs stream into a new
    // staged generation that is then completed or failed. Failures and unexpected exceptions come
    // back as Error results rather than being thrown, except cancellation.
    private suspend fun performFullRefresh(
        credentials: XtreamCredentials,
        channels: List<XtreamChannel>,
        automatic: Boolean = false,
        sampleChannelIds: List<Int>? = null
    ): EpgRefreshResult {
        val profileId = libraryProfileId(credentials)
        val sourceId = epgSourceId(credentials)
        val key = fullRefreshKey(profileId, sourceId)
        // Kept outside the mutex block so the catch handler can fail whatever generation was
        // staged; zero means none was assigned.
        var stagedGeneration = 0L
        val operationStartedAt = SystemClock.elapsedRealtime()
        // The active flag lives in the companion and is keyed by database, profile and source. A
        // second refresh for the same key, from any instance, therefore waits for the first and
        // returns its outcome instead of importing again.
        if (!tryMarkFullRefreshStarted(key)) {
            return awaitFullRefresh(credentials, key)
        }
        try {
            try {
                // Each cleanup delete batch takes the same per-key mutex, so deleting old
                // generations and running a new import never overlap.
                refreshMutex(key).withLock {
                    // The due time is recomputed under the lock, with coverage from the sampled
                    // channels. If a refresh that just finished pushed it into the future, the
                    // timer is re-armed and the current status is returned without downloading.
                    if (automatic) {
                        val schedule = nextAutomaticRefreshAt(
                            credentials,
                            cachedCoverageEnd(credentials, sampleChannelIds)
                        )
                        if (schedule > clockMillis()) {
                            scheduleFullRefresh(credentials, channels, schedule, replace = true)
                            return EpgRefreshResult.Success(store.status(profileId, sourceId))
                        }
                    }
                    // Staging begins before any download, under a generation number from the
                    // store. Batches from streamEpg are written under that number until
                    // completeStagedRefresh or failStagedRefresh settles it.
                    val stagedAt = clockMillis()
                    val generation = store.nextStagedGeneration(profileId, sourceId, stagedAt)
                    stagedGeneration = generation
                    store.beginStagedRefresh(profileId, sourceId, stagedAt, generation)
                    // emit can suspend while the 16 buffer slots are full and subscribers lag;
                    // with no subscribers it returns at once.
                    sharedUpdates.emit(
                        EpgCacheUpdate(profileId, sourceId, fullRefresh = true, succeeded = false, status = store.status(profileId, sourceId), inProgress = true)
                    )
                    val sourceType = credentials.epgSourceMode.name.lowercase(Locale.ROOT)
                    Log.i(EPG_IMPORT_LOG_TAG, "phase=refresh_start sourceType=$sourceType channels=${channels.size}")
                    // A download still running after 10 minutes becomes an error whose text
                    // contains "timed out", which epgFailureClass classifies as TIMEOUT.
                    val importedResult = withTimeoutOrNull(FULL_REFRESH_TIMEOUT_MS) {
                        // Each delivered batch is written to staging on arrival.
                        streamEpg(credentials, channels) { programs ->
                            store.stagePrograms(profileId, sourceId, programs, generation)
                        }
                    } ?: XtreamEpgResult.Error("The guide refresh timed out. Try again.")
                    // A cancellation that lands after the import stops here, before the generation
                    // is committed or failed.
                    coroutineContext.ensureActive()
                    val result = when (importedResult) {
                        is XtreamEpgResult.Success -> {
                            val commitStartedAt = SystemClock.elapsedRealtime()
                            store.completeStagedRefresh(
                                profileId,
                                sourceId,
                                generation,
                                clockMillis(),
                                importedResult.matchedChannelCount,
                                importedResult.programCount
                            )
                            // finalizeMs covers only the commit. totalMs counts from before the
                            // active flag was claimed, so it includes waiting for the mutex.
                            val finalizeMs = SystemClock.elapsedRealtime() - commitStartedAt
                            val totalMs = SystemClock.elapsedRealtime() - operationStartedAt
                            Log.i(
                                EPG_IMPORT_LOG_TAG,
                                "phase=complete sourceType=$sourceType channels=${channels.size} matched=${importedResult.matchedChannelCount} programs=${importedResult.programCount} " +
                                    "finalizeMs=$finalizeMs totalMs=$totalMs cappedChannels=${importedResult.cappedChannelCount} " +
                                    "guideDeclared=${importedResult.declaredGuideChannelCount} guideWithPrograms=${importedResult.qualifyingGuideChannelCount} " +
                                    "guideUnmatchedWithPrograms=${importedResult.unmatchedQualifyingGuideChannelCount} " +
                                    "guideUndeclaredWithPrograms=${importedResult.undeclaredQualifyingGuideChannelCount} " +
                                    "guideMultiTarget=${importedResult.multiTargetGuideChannelCount} " +
                                    "coverageStart=${importedResult.coverageStartEpochSeconds ?: 0L} " +
                                    "coverageEnd=${importedResult.coverageEndEpochSeconds ?: 0L}"
                            )
                            // Sends the same counts as a diagnostic metric with outcome "ready";
                            // durationMs is measured again at this point.
                            MacawDiagnostics.reportDetailed(
                                eventCode = "EPG_REFRESH_METRIC",
                                severity = "info",
                                component = "epg",
                                metadata = linkedMapOf(
                                    "sourceType" to sourceType,
                                    "channelCount" to channels.size,
                                    "matchedChannelCount" to importedResult.matchedChannelCount,
                                    "exactMatchCount" to importedResult.exactMatchedChannelCount,
                                    "displayNameMatchCount" to importedResult.displayNameMatchedChannelCount,
                                    "programCount" to importedResult.programCount,
                                    "cappedChannelCount" to importedResult.cappedChannelCount,
                                    "declaredGuideChannelCount" to importedResult.declaredGuideChannelCount,
                                    "qualifyingGuideChannelCount" to importedResult.qualifyingGuideChannelCount,
                                    "unmatchedQualifyingGuideChannelCount" to importedResult.unmatchedQualifyingGuideChannelCount,
                                    "undeclaredQualifyingGuideChannelCount" to importedResult.undeclaredQualifyingGuideChannelCount,
                                    "multiTargetGuideChannelCount" to importedResult.multiTargetGuideChannelCount,
                                    "durationMs" to (SystemClock.elapsedRealtime() - operationStartedAt),
                                    "outcome" to "ready"
                                )
                            )
                            EpgRefreshResult.Success(store.status(profileId, sourceId))
                        }
                        is XtreamEpgResult.Error -> {
                            // The provider's message is passed to the store and also decides the
                            // failure class reported below.
                            store.failStagedRefresh(profileId, sourceId, generation, importedResult.message)
                            val failureStatus = store.status(profileId, sourceId)
                            reportEpgRefreshFailure(
                                credentials,
                                channels,
                                failureStatus,
                                SystemClock.elapsedRealtime() - operationStartedAt,
                                epgFailureClass(importedResult.message)
                            )
                            EpgRefreshResult.Error(importedResult.message, failureStatus)
                        }
                    }
                    // Backoff and timer bookkeeping runs before the update is emitted, so a
                    // listener that reads the schedule on receiving it sees the new due time.
                    val success = result is EpgRefreshResult.Success
                    recordRefreshOutcome(credentials, channels, success)
                    sharedUpdates.emit(
                        EpgCacheUpdate(
                            profileId,
                            sourceId,
                            fullRefresh = true,
                            succeeded = success,
                            status = store.status(profileId, sourceId)
                        )
                    )
                    // Cleanup is scheduled only after a commit, with the committed generation
                    // passed as activeGeneration.
                    if (success) scheduleMaintenance(profileId, sourceId, generation)
                    return result
                }
            } catch (cancelled: CancellationException) {
                // Rethrown so that cancellation is not reported as a processing failure.
                throw cancelled
            } catch (_: Exception) {
                // For any other exception, a staged generation is failed if one was assigned, and
                // then the failure is reported, backoff recorded and an update emitted. The store
                // calls here are wrapped, so a failing store does not stop the rest.
                if (stagedGeneration > 0) {
                    runCatching {
                        store.failStagedRefresh(
                            profileId,
                            sourceId,
                            stagedGeneration,
                            EPG_PROCESSING_FAILED_MESSAGE
                        )
                    }
                }
                // If even the status read throws, a status carrying only the generic message is
                // used instead.
                val failureStatus = runCatching {
                    store.status(profileId, sourceId)
                }.getOrDefault(EpgRefreshStatus(lastError = EPG_PROCESSING_FAILED_MESSAGE))
                reportEpgRefreshFailure(
                    credentials,
                    channels,
                    failureStatus,
                    SystemClock.elapsedRealtime() - operationStartedAt,
                    "UNEXPECTED_PROCESSING_FAILURE"
                )
                recordRefreshOutcome(credentials, channels, success = false)
                sharedUpdates.emit(
                    EpgCacheUpdate(
                        profileId,
                        sourceId,
                        fullRefresh = true,
                        succeeded = false,
                        status = failureStatus
                    )
                )
                return EpgRefreshResult.Error(EPG_PROCESSING_FAILED_MESSAGE, failureStatus)
            }
        } finally {
            // Releases the active flag on every exit from the try: the not-yet-due return, errors
            // and cancellation. The early join above returns before the flag is claimed, so it
            // releases nothing.
            markFullRefreshFinished(key)
        }
    }

    // Polls the process-wide active flag every 200 ms for up to 10 minutes, then judges the
    // outcome from the stored status, not from the other refresh's own result.
    internal suspend fun awaitFullRefresh(
        credentials: XtreamCredentials,
        key: String
    ): EpgRefreshResult {
        val finished = withTimeoutOrNull(FULL_REFRESH_TIMEOUT_MS) {
            while (isFullRefreshActive(key)) {
                delay(REFRESH_JOIN_POLL_MS)
            }
            true
        } == true
        // Read after waiting, so it reflects whichever refresh last wrote the status.
        val current = status(credentials)
        if (!finished) {
            return EpgRefreshResult.Error("The guide refresh is taking longer than expected.", current)
        }
        // Success needs a recorded success, no stored error, and a success no older than the last
        // attempt. Example: a last attempt at 1,000 with a last success at 900 means a later
        // attempt did not succeed, so the result is Error.
        return if (
            current.lastSuccessfulRefreshAt != null &&
            current.lastError.isNullOrBlank() &&
            current.lastSuccessfulRefreshAt >= (current.lastAttemptAt ?: 0L)
        ) {
            EpgRefreshResult.Success(current)
        } else {
            EpgRefreshResult.Error(current.lastError ?: "The guide could not be refreshed.", current)
        }
    }

    // True when any of three things is live for the key: the companion's active flag, a running
    // automatic job, or a manual deferred that has not completed.
    fun isFullRefreshInProgress(credentials: XtreamCredentials): Boolean {
        val key = fullRefreshKey(libraryProfileId(credentials), epgSourceId(credentials))
        return isFullRefreshActive(key) || refreshJobs[key]?.isActive == true || manualRefreshes[key]?.isCompleted == false
    }

    fun cancelFullRefresh(credentials: XtreamCredentials) {
        val key = fullRefreshKey(libraryProfileId(credentials), epgSourceId(credentials))
        // Enrollment is dropped first, so a manual refresh that finishes meanwhile finds the key
        // unenrolled and does not re-arm the timer.
        automaticSources.remove(key)
        coverageSampleChannels.remove(key)
        refreshJobs.remove(key)?.cancel()
        synchronized(timerLock) {
            manualRefreshes.remove(key)?.cancel()
            timerDueAt.remove(key)
            refreshJobs.remove("$key:timer")?.cancel()
        }
    }

    // Launches an automatic refresh for the key in the repository scope; refreshJobs holds at most
    // one such job per full key.
    private fun startFullRefresh(
        credentials: XtreamCredentials,
        channels: List<XtreamChannel>,
        sampleChannelIds: List<Int>?
    ) {
        val key = fullRefreshKey(libraryProfileId(credentials), epgSourceId(credentials))
        // Lazy, so only the job that wins the putIfAbsent below ever runs; a losing job is
        // cancelled before it starts.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                performFullRefresh(credentials, channels, automatic = true, sampleChannelIds)
            } finally {
                refreshJobs.remove(key, coroutineContext[Job])
            }
        }
        if (refreshJobs.putIfAbsent(key, job) == null) {
            job.start()
        } else {
            job.cancel()
        }
    }

    // Provider-mode top-up that fetches short guide data for requested channels with no cached
    // programs near the first requested time. It runs only while the full guide is fresh, no full
    // refresh is live and the source is not enrolled for automatic refresh.
    fun requestShortRefresh(
        credentials: XtreamCredentials,
        channels: List<XtreamChannel>
    ) {
        if (credentials.epgSourceMode != EpgSourceMode.PROVIDER || channels.isEmpty()) return
        val profileId = libraryProfileId(credentials)
        val sourceId = epgSourceId(credentials)
        val unique = channels.distinctBy { it.id }
        // The key lists the distinct ids in request order: channels 5, 3, 5 give "...:short:5,3",
        // while 3, 5 make a separate key.
        val key = "$profileId:$sourceId:short:${unique.joinToString(",") { it.id.toString() }}"
        // A still-running request for the same id list is not repeated.
        if (refreshJobs[key]?.isActive == true) return
        refreshJobs[key] = scope.launch {
            try {
                if (
                    isFullRefreshInProgress(credentials) ||
                    !isFullGuideFresh(credentials)
                ) return@launch
                val scheduleActive = synchronized(timerLock) {
                    automaticSources.contains(fullRefreshKey(profileId, sourceId))
                }
                if (scheduleActive) return@launch
                // Keeps channels with no cached program in the 60-second window starting at the
                // first requested time, caps them at MAX_CHANNELS_PER_BATCH, and splits them into
                // requests of MAX_CHANNELS_PER_REQUEST.
                unique
                    .filter { channel ->
                        val firstRequested = EpgShortImportPolicy.firstRequestedEpochSeconds(
                            clockMillis() / 1_000L
                        )
                        store.loadPrograms(
                            profileId,
                            listOf(channel.id),
                            firstRequested,
                            firstRequested + 60L,
                            sourceId
                        )[channel.id].isNullOrEmpty()
                    }
                    .take(EpgShortImportPolicy.MAX_CHANNELS_PER_BATCH)
                    .chunked(EpgShortImportPolicy.MAX_CHANNELS_PER_REQUEST)
                    .forEach { batch ->
                        if (
                            isFullRefreshInProgress(credentials) ||
                            !isFullGuideFresh(credentials)
                        ) return@launch
                        // The conditions are re-checked before each request, and a failing check
                        // ends the whole job. Each delivered program list is upserted and
                        // announced with tryEmit, which drops the update instead of waiting when
                        // the buffer is full.
                        client.getShortEpg(credentials, batch) { programs ->
                            store.upsertPrograms(
                                profileId,
                                programs,
                                clockMillis(),
                                sourceId
                            )
                            sharedUpdates.tryEmit(EpgCacheUpdate(profileId, sourceId, fullRefresh = false, succeeded = true, status = store.status(profileId, sourceId)))
                        }
                    }
            } finally {
                // Removes only this job's own entry.
                refreshJobs.remove(key, coroutineContext[Job])
            }
        }
    }

    // Tells a background worker whether its pass counts as done. External sources run a manual
    // refresh and report whether it succeeded. Provider sources go through ensureFullRefresh, and
    // every decision other than RETRY_LATER counts, including STARTED and ALREADY_RUNNING.
    suspend fun refreshForWorker(
        credentials: XtreamCredentials,
        channels: List<XtreamChannel>
    ): Boolean = withContext(Dispatchers.IO) {
        if (credentials.epgSourceMode == EpgSourceMode.EXTERNAL) {
            refreshNow(credentials, channels) is EpgRefreshResult.Success
        } else {
            ensureFullRefresh(credentials, channels) != EpgRefreshDecision.RETRY_LATER
        }
    }

    // Estimates, in epoch seconds, how far cached guide data reaches on the sampled channels,
    // defaulting to the sample stored by ensureFutureCoverage; null means no usable coverage.
    internal fun cachedCoverageEnd(
        credentials: XtreamCredentials,
        sampleChannelIds: Collection<Int>? = coverageSampleChannels[
            fullRefreshKey(
                libraryProfileId(credentials),
                epgSourceId(credentials)
            )
        ]
    ): Long? {
        val coverage = store.loadCoverageSample(
            libraryProfileId(credentials),
            epgSourceId(credentials),
            sampleChannelIds
        )
        val now = clockMillis() / 1_000L
        // When an explicit or stored sample yields no coverage, the result is null; the fallback
        // below applies only when there is no sample at all.
        return EpgRefreshPolicy.coverageEnd(coverage.values, now)
            ?: if (
                sampleChannelIds == null &&
                store.status(libraryProfileId(credentials), epgSourceId(credentials)).matchedChannelCount > 0
            ) {
                // Without a coverage sample, a source with matched channels counts as covered up to now.
                now
            } else {
                null
            }
    }

    // Computes the due time in epoch milliseconds from the stored status, the key's backoff record
    // and a coverage end in seconds. When no coverage end is passed, cachedCoverageEnd supplies
    // it.
    internal fun nextAutomaticRefreshAt(
        credentials: XtreamCredentials,
        coverageEnd: Long? = null
    ): Long {
        val current = store.status(libraryProfileId(credentials), epgSourceId(credentials))
        val backoff = backoffStore.read(fullRefreshKey(libraryProfileId(credentials), epgSourceId(credentials)))
        // refreshAfterMs, 24 hours by default, is passed as the daily interval.
        return EpgRefreshPolicy.nextRefreshAt(
            nowMs = clockMillis(),
            lastSuccessMs = current.lastSuccessfulRefreshAt,
            lastAttemptMs = current.lastAttemptAt,
            failed = !current.lastError.isNullOrBlank(),
            coverageEndSeconds = coverageEnd ?: cachedCoverageEnd(credentials),
            failures = backoff.failures,
            shortResults = backoff.shortResults,
            notBeforeMs = backoff.notBeforeMs,
            dailyIntervalMs = refreshAfterMs
        )
    }

    // True when the full guide is not yet due and its last attempt succeeded. Schedules nothing.
    private fun isFullGuideFresh(credentials: XtreamCredentials): Boolean =
        nextAutomaticRefreshAt(credentials) > clockMillis() &&
            store.status(libraryProfileId(credentials), epgSourceId(credentials)).lastError.isNullOrBlank()

    // Due time of the pending timer for the current source, or null when none is armed.
    internal fun scheduledRefreshAt(credentials: XtreamCredentials): Long? =
        synchronized(timerLock) {
            timerDueAt[fullRefreshKey(libraryProfileId(credentials), epgSourceId(credentials))]
        }

    // Enrolls the source and decides what to do now. A live refresh gives ALREADY_RUNNING, and a
    // due time already passed starts a refresh and gives STARTED. Otherwise a timer is armed, and
    // the result is FRESH when the last attempt left no error and coverage does not end soon, or
    // RETRY_LATER when either of those fails.
    internal fun ensureAutomaticRefresh(
        credentials: XtreamCredentials,
        channels: List<XtreamChannel>,
        coverageEnd: Long? = null,
        sampleChannelIds: List<Int>? = coverageSampleChannels[
            fullRefreshKey(
                libraryProfileId(credentials),
                epgSourceId(credentials)
            )
        ]
    ): EpgRefreshDecision {
        // An empty channel list neither enrolls the source nor schedules anything.
        if (channels.isEmpty()) return EpgRefreshDecision.FRESH
        val profileId = libraryProfileId(credentials)
        val sourceId = epgSourceId(credentials)
        val key = fullRefreshKey(profileId, sourceId)
        // Enrollment comes before the checks, so the timer armed below and the rescheduling after
        // a refresh are allowed for this key.
        automaticSources.add(key)
        if (isFullRefreshInProgress(credentials)) return EpgRefreshDecision.ALREADY_RUNNING
        val schedule = nextAutomaticRefreshAt(credentials, coverageEnd)
        val now = clockMillis()
        return if (schedule > now) {
            // Without replace, an earlier timer that is already armed is kept.
            scheduleFullRefresh(credentials, channels, schedule)
            val current = store.status(profileId, sourceId)
            // Coverage ending within six hours asks for an early retry.
            val coverageEndsSoon = coverageEnd != null && coverageEnd * 1_000L <= now + EpgRefreshPolicy.EARLY_WINDOW_MS
            if (current.lastError.isNullOrBlank() && !coverageEndsSoon) {
                EpgRefreshDecision.FRESH
            } else {
                EpgRefreshDecision.RETRY_LATER
            }
        } else {
            startFullRefresh(credentials, channels, sampleChannelIds)
            EpgRefreshDecision.STARTED
        }
    }

    // Under timerLock, arms a delayed job that starts an automatic refresh at dueAt for an
    // enrolled key, possibly replacing the key's previous timer.
    private fun scheduleFullRefresh(
        credentials: XtreamCredentials,
        channels: List<XtreamChannel>,
        dueAt: Long,
        replace: Boolean = false
    ) = synchronized(timerLock) {
        val key = fullRefreshKey(libraryProfileId(credentials), epgSourceId(credentials))
        if (!automaticSources.contains(key)) return@synchronized
        // Without replace, an equal or earlier pending timer wins. With one due at 10:00, a
        // request for 12:00 is ignored and a request for 9:00 replaces it.
        if (!replace && timerDueAt[key]?.let { it <= dueAt } == true) return@synchronized
        refreshJobs.remove("$key:timer")?.cancel()
        timerDueAt[key] = dueAt
        timerChannels[key] = channels
        val sourceType = credentials.epgSourceMode.name.lowercase(Locale.ROOT)
        Log.i(EPG_IMPORT_LOG_TAG, "phase=schedule sourceType=$sourceType delayMs=${(dueAt - clockMillis()).coerceAtLeast(0)}")
        val sampleChannelIds = coverageSampleChannels[key]
        lateinit var job: Job
        // Lazy, and started only after being stored under "$key:timer", so the entry is in place
        // before the body runs. The body's own lock section also waits until this function
        // releases timerLock.
        job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                // A due time already in the past fires without delay.
                delay((dueAt - clockMillis()).coerceAtLeast(0L))
                synchronized(timerLock) {
                    // Fires only if the key is still enrolled, this timer's due time has not been
                    // replaced, and no refresh is live.
                    if (
                        automaticSources.contains(key) &&
                        timerDueAt[key] == dueAt &&
                        !isFullRefreshInProgress(credentials)
                    ) {
                        timerDueAt.remove(key)
                        // Cancelling the registered timer job does not stop this block, which does
                        // not suspend, so startFullRefresh still runs. The refresh it launches
                        // belongs to the repository scope, not to the timer.
                        refreshJobs["$key:timer"]?.cancel()
                        startFullRefresh(credentials, channels, sampleChannelIds)
                    }
                }
            } finally {
                // Removes the entry only while it still points to this job, leaving a replacement
                // timer registered.
                refreshJobs.remove("$key:timer", coroutineContext[Job])
            }
        }
        refreshJobs["$key:timer"] = job
        job.start()
    }

    // Records success or failure in the backoff store, with the coverage end on success, and
    // re-arms the timer from the new due time for enrolled sources. Any exception is swallowed, so
    // this bookkeeping cannot turn a finished refresh into a failure.
    private fun recordRefreshOutcome(
        credentials: XtreamCredentials,
        channels: List<XtreamChannel>,
        success: Boolean
    ) {
        val key = fullRefreshKey(libraryProfileId(credentials), epgSourceId(credentials))
        runCatching {
            backoffStore.record(
                key,
                success,
                if (success) cachedCoverageEnd(credentials) else null,
                clockMillis()
            )
            if (automaticSources.contains(key)) {
                scheduleFullRefresh(
                    credentials,
                    channels,
                    nextAutomaticRefreshAt(credentials),
                    replace = true
                )
            }
        }
    }

    // After a short pause, repeatedly calls deleteRetiredGenerationBatch for activeGeneration
    // until a batch removes nothing, then runs cleanupAfterRefresh. The job opens its own store
    // instance and closes it at the end.
    private fun scheduleMaintenance(
        profileId: String,
        sourceId: String,
        activeGeneration: Long
    ) {
        val key = fullRefreshKey(profileId, sourceId)
        // A newer commit cancels cleanup still running for an older generation.
        maintenanceJobs.remove(key)?.cancel()
        maintenanceJobs[key] = scope.launch {
            delay(250L)
            val startedAt = SystemClock.elapsedRealtime()
            var batches = 0
            var deleted = 0
            var deleteMs = 0L
            val maintenanceStore = EpgCacheStore(appContext, databaseName)
            try {
                // This companion mutex lets only one cleanup run at a time across all keys and
                // instances.
                maintenanceMutex.withLock {
                    while (true) {
                        // The refresh mutex is held per batch rather than for the whole loop, so
                        // an import waiting on the key can proceed between batches.
                        val removed = refreshMutex(key).withLock {
                            val deleteStartedAt = SystemClock.elapsedRealtime()
                            try {
                                maintenanceStore.deleteRetiredGenerationBatch(
                                    profileId,
                                    sourceId,
                                    activeGeneration
                                )
                            } finally {
                                deleteMs += SystemClock.elapsedRealtime() - deleteStartedAt
                            }
                        }
                        deleted += removed
                        // The loop ends on the first batch that deletes nothing, with a 25 ms
                        // pause between batches.
                        if (removed > 0) batches++
                        if (removed == 0) break
                        delay(25L)
                    }
                    maintenanceStore.cleanupAfterRefresh(clockMillis())
                }
                Log.i(
                    EPG_IMPORT_LOG_TAG,
                    "phase=cleanup outcome=complete deleted=$deleted batches=$batches " +
                        "deleteMs=$deleteMs totalMs=${SystemClock.elapsedRealtime() - startedAt}"
                )
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                // Cleanup failures are only logged.
                Log.w(
                    EPG_IMPORT_LOG_TAG,
                    "phase=cleanup outcome=deferred deleted=$deleted batches=$batches"
                )
            } finally {
                // Closed on success, failure and cancellation alike.
                maintenanceStore.close()
            }
        }
    }

    // Sends a warning diagnostic; previousGuideRetained is true whenever the status records an
    // earlier success.
    private fun reportEpgRefreshFailure(
        credentials: XtreamCredentials,
        channels: List<XtreamChannel>,
        status: EpgRefreshStatus,
        durationMs: Long,
        failureClass: String
    ) {
        val sourceType = credentials.epgSourceMode.name.lowercase(Locale.ROOT)
        MacawDiagnostics.report(
            eventCode = "EPG_REFRESH_FAILED",
            severity = "warning",
            component = "epg",
            metadata = linkedMapOf(
                "sourceType" to sourceType,
                "channelCount" to channels.size,
                "matchedChannelCount" to status.matchedChannelCount,
                "programCount" to status.programCount,
                "durationMs" to durationMs.coerceAtLeast(0L),
                "failureClass" to failureClass,
                "previousGuideRetained" to (status.lastSuccessfulRefreshAt != null),
                "outcome" to "failed"
            )
        )
    }

    // Classifies by substring, ignoring case. The timeout text from performFullRefresh maps to
    // TIMEOUT, and a message containing neither phrase falls to the generic class.
    private fun epgFailureClass(message: String): String = when {
        message.contains("timed out", ignoreCase = true) -> "TIMEOUT"
        message.contains("no matching", ignoreCase = true) -> "NO_MATCHING_GUIDE_DATA"
        else -> "DOWNLOAD_OR_PROCESSING_FAILED"
    }

    // The database name is part of the key, so repositories on different databases keep separate
    // companion flags and mutexes, even for the same profile and source.
    private fun fullRefreshKey(profileId: String, sourceId: String): String =
        "$databaseName:$profileId:$sourceId:full"

    // A value that fails to parse as a URI gives false. Otherwise the scheme must be http or https
    // and a host must be present, so an ftp URL or one with no host is rejected.
    private fun validExternalUrl(value: String?): Boolean = runCatching {
        val uri = URI(value?.trim() ?: "")
        uri.scheme?.lowercase(Locale.ROOT) in setOf("http", "https") && !uri.host.isNullOrBlank()
    }.getOrDefault(false)

    // Clears the profile's stored guide data through the store; scheduling state in this instance
    // is not touched.
    internal fun clearProfile(credentials: XtreamCredentials) {
        store.clearProfile(libraryProfileId(credentials))
    }

    // Cancels every job launched by this instance, then closes the main store. Companion state,
    // such as active flags and mutexes, is process-wide and stays.
    internal fun close() {
        scope.cancel()
        store.close()
    }

    // Holds process-wide state shared by all repository instances: the update flow, per-key
    // refresh mutexes, the active-refresh flags and the cleanup mutex.
    internal companion object {
        const val EPG_IMPORT_LOG_TAG = "MacawEpgImport"
        const val DEFAULT_DATABASE_NAME = "macaw_epg.db"
        const val DISPLAY_PAST_SECONDS = 2 * 60 * 60L
        const val DISPLAY_FUTURE_SECONDS = 48 * 60 * 60L
        const val DEFAULT_REFRESH_AFTER_MS = 24 * 60 * 60 * 1_000L
        const val SHORT_EPG_BATCH_SIZE = 6
        /**
         * Bounds both a single import and the wait in awaitFullRefresh.
         */
        const val FULL_REFRESH_TIMEOUT_MS = 10 * 60 * 1_000L
        const val REFRESH_JOIN_TIMEOUT_MS = FULL_REFRESH_TIMEOUT_MS
        const val REFRESH_JOIN_POLL_MS = 200L
        const val EPG_PROCESSING_FAILED_MESSAGE = "The guide could not be processed. Try again."
        val maintenanceMutex = kotlinx.coroutines.sync.Mutex()
        /**
         * Once slow subscribers fill the 16 extra slots, emit suspends and tryEmit drops the
         * update. Nothing is replayed, so new collectors see only later updates.
         */
        val sharedUpdates = MutableSharedFlow<EpgCacheUpdate>(extraBufferCapacity = 16)
        /**
         * A mutex is created on first use for each key and then kept in the map.
         */
        val refreshMutexes = ConcurrentHashMap<String, kotlinx.coroutines.sync.Mutex>()
        /**
         * A plain map, so every access synchronizes on the map itself.
         */
        val activeFullRefreshCounts = mutableMapOf<String, Int>()

        /**
         * The ConcurrentMap form of getOrPut uses putIfAbsent, so racing callers end up with the
         * same mutex.
         */
        fun refreshMutex(key: String) = refreshMutexes.getOrPut(key) {
            kotlinx.coroutines.sync.Mutex()
        }

        fun isFullRefreshActive(key: String): Boolean {
            synchronized(activeFullRefreshCounts) {
                return (activeFullRefreshCounts[key] ?: 0) > 0
            }
        }

        /**
         * Claims the key only when no count is recorded, setting it to 1; this method never raises
         * a count above 1.
         */
        fun tryMarkFullRefreshStarted(key: String): Boolean {
            synchronized(activeFullRefreshCounts) {
                val count = activeFullRefreshCounts[key] ?: 0
                if (count > 0) return false
                activeFullRefreshCounts[key] = 1
                return true
            }
        }

        fun markFullRefreshFinished(key: String) {
            synchronized(activeFullRefreshCounts) {
                // A missing key counts as 1, so an unmatched finish leaves the map unchanged; a
                // count that reaches 0 removes the entry.
                val count = (activeFullRefreshCounts[key] ?: 1) - 1
                if (count <= 0) {
                    activeFullRefreshCounts.remove(key)
                } else {
                    activeFullRefreshCounts[key] = count
                }
            }
        }
    }
}
