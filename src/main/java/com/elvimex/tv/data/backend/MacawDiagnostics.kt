/*
 * Queues diagnostic events as a JSON array in SharedPreferences and uploads them in batches from
 * one background thread. Reports are checked against fixed code, severity and component rules,
 * then stripped to whitelisted metadata. appendPendingEvent merges or appends under `lock` and
 * then asks for a flush. flushSoon keeps only the earliest pending upload. flush snapshots the
 * queue, uploads it only for a registered identity, adopts the returned policy and removes just
 * the uploaded localIds. initialize must run first, because until `context` is set every event is
 * dropped.
 */
package com.elvimex.tv.data.backend

import android.content.Context
import android.os.SystemClock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/** Queues whitelisted diagnostic events locally and uploads them in batches. */
object MacawDiagnostics {
    private const val PREFERENCES = "macaw_device_diagnostics"
    private const val EVENTS = "pending_events"
    /**
     * Queue cap: appending to a full queue of 50 keeps the newest 49 entries plus the new one, so
     * the oldest entry is lost.
     */
    private const val MAX_PENDING_EVENTS = 50
    private const val NORMAL_UPLOAD_DELAY_SECONDS = 20L
    private const val RETRY_DELAY_SECONDS = 90L

    /**
     * A single daemon thread runs appends and flushes one at a time in submission order, and it
     * never keeps the process alive on its own.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "macaw-diagnostics").apply {
            isDaemon = true
            priority = Thread.MIN_PRIORITY
        }
    }
    /**
     * Guards the preferences read-modify-write and the `scheduled`/`scheduledAtElapsedMs` pair,
     * which both caller threads and the executor touch.
     */
    private val lock = Any()
    @Volatile private var context: Context? = null
    @Volatile private var client: MacawBackendClient? = null
    @Volatile private var identityStore: MacawDeviceIdentityStore? = null
    @Volatile private var policy = DeviceDiagnosticPolicy()
    private var scheduled: ScheduledFuture<*>? = null
    /**
     * Long.MAX_VALUE marks that no flush is pending.
     */
    private var scheduledAtElapsedMs = Long.MAX_VALUE

    /**
     * Only these keys survive enqueueReport; exit metadata added in initialize is passed through
     * without this filter.
     */
    private val ALLOWED_METADATA_KEYS = setOf(
        "attempt", "durationMs", "httpStatus", "serverSlot", "failureClass", "recovered",
        "retryCount", "affectedItemCount", "networkChanged", "networkTransport",
        "possibleIspRestriction", "bufferCount", "bufferDurationMs", "playbackProfile",
        "outcome", "sourceType", "channelCount", "matchedChannelCount", "programCount",
        "exactMatchCount", "displayNameMatchCount", "previousGuideRetained",
        "declaredGuideChannelCount", "qualifyingGuideChannelCount",
        "unmatchedQualifyingGuideChannelCount", "undeclaredQualifyingGuideChannelCount",
        "multiTargetGuideChannelCount",
        "androidApi", "deviceManufacturer", "deviceModel", "memoryClassMb", "lowRamDevice",
        "availableStorageMb", "processImportance", "pssKb", "rssKb", "exceptionType",
        "exceptionFingerprint", "startupCrash", "processUptimeMs", "crashArea", "crashLocation",
    )

    fun initialize(
        context: Context,
        client: MacawBackendClient,
        identityStore: MacawDeviceIdentityStore,
    ) {
        this.context = context.applicationContext
        this.client = client
        this.identityStore = identityStore
        // Previous-process exits are queued with synchronous commits and a zero upload delay
        // before they are acknowledged.
        executor.execute {
            runCatching {
                // Returns from the executor lambda when the context is missing.
                val app = this.context ?: return@execute
                val exits = MacawCrashDiagnostics.readPreviousExits(app)
                exits.events.forEach { exit ->
                    appendPendingEvent(
                        eventCode = exit.appEventType,
                        severity = exit.severity,
                        component = "app",
                        safeMetadata = exit.metadata,
                        detailedOnly = false,
                        occurredAt = utcAt(exit.occurredAtMs),
                        uploadDelaySeconds = 0L,
                        persistSynchronously = true,
                    )
                }
                // Reached only if every append above finished without throwing, since runCatching
                // stops at the first failure.
                MacawCrashDiagnostics.acknowledgePreviousExits(app, exits)
            }
        }
        flushSoon(NORMAL_UPLOAD_DELAY_SECONDS)
    }

    fun updatePolicy(next: DeviceDiagnosticPolicy) {
        // A policy with no expiry, or one already expired, falls back to the default
        // DeviceDiagnosticPolicy().
        policy = if (next.expiresAtEpochMs == null || next.expiresAtEpochMs <= System.currentTimeMillis()) {
            DeviceDiagnosticPolicy()
        } else {
            next
        }
        // A live detailed policy pulls the next upload forward to about 2 seconds.
        if (policy.detailed) flushSoon(2L)
    }

    fun report(
        eventCode: String,
        severity: String,
        component: String,
        metadata: Map<String, Any?> = emptyMap(),
    ) {
        enqueueReport(eventCode, severity, component, metadata, detailedOnly = false)
    }

    fun reportDetailed(
        eventCode: String,
        severity: String,
        component: String,
        metadata: Map<String, Any?> = emptyMap(),
    ) {
        enqueueReport(eventCode, severity, component, metadata, detailedOnly = true)
    }

    private fun enqueueReport(
        eventCode: String,
        severity: String,
        component: String,
        metadata: Map<String, Any?>,
        detailedOnly: Boolean,
    ) {
        // The code must be one uppercase letter followed by 2–63 uppercase letters, digits or
        // underscores. For example "NET_DOWN" passes and "AB" is dropped silently.
        if (!eventCode.matches(Regex("^[A-Z][A-Z0-9_]{2,63}$"))) return
        if (severity !in setOf("info", "warning", "error", "critical")) return
        if (component !in setOf("app", "backend", "playlist", "catalog", "epg", "playback", "network")) return
        // Filtering happens on the caller thread. Null values fail the type check and are removed.
        val safeMetadata = metadata
            .filterKeys { it in ALLOWED_METADATA_KEYS }
            .filterValues { value -> value is String || value is Number || value is Boolean }
        executor.execute {
            appendPendingEvent(
                eventCode = eventCode,
                severity = severity,
                component = component,
                safeMetadata = safeMetadata,
                detailedOnly = detailedOnly,
            )
        }
    }

    private fun appendPendingEvent(
        eventCode: String,
        severity: String,
        component: String,
        safeMetadata: Map<String, Any?>,
        detailedOnly: Boolean,
        occurredAt: String = utcNow(),
        uploadDelaySeconds: Long = NORMAL_UPLOAD_DELAY_SECONDS,
        persistSynchronously: Boolean = false,
    ) {
        // Events reported before initialize are discarded.
        val app = context ?: return
        synchronized(lock) {
            val preferences = app.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            // An unparsable stored value is treated as an empty queue, and it is overwritten on
            // the next save.
            val existing = runCatching { JSONArray(preferences.getString(EVENTS, "[]")) }
                .getOrElse { JSONArray() }
            val policyExpiresAt = policy.expiresAtEpochMs
            // Expiry is rechecked here because the policy may have lapsed since updatePolicy ran.
            val detailedActive = policy.detailed &&
                policyExpiresAt != null && policyExpiresAt > System.currentTimeMillis()
            // Detailed-only events are discarded unless detailed mode is active right now.
            if (detailedOnly && !detailedActive) return
            // Outside detailed mode, repeated events are merged into one counted entry.
            val mergeIndex = if (!detailedActive) {
                (0 until existing.length()).firstOrNull {
                    val item = existing.optJSONObject(it) ?: return@firstOrNull false
                    item.optString("eventCode") == eventCode && item.optString("severity") == severity &&
                        item.optString("component") == component && !item.optBoolean("detailed")
                }
            } else {
                null
            }
            if (mergeIndex != null) {
                val item = existing.optJSONObject(mergeIndex)!!
                // The count goes up by one and stops at 10,000, so an entry at 3 becomes 4. The
                // latest time and metadata replace the earlier ones.
                item.put("eventCount", (item.optInt("eventCount", 1) + 1).coerceAtMost(10_000))
                item.put("occurredAt", occurredAt)
                item.put("metadata", JSONObject(safeMetadata))
                val editor = preferences.edit().putString(EVENTS, existing.toString())
                // commit writes to disk before returning, while apply writes in the background.
                if (persistSynchronously) editor.commit() else editor.apply()
                flushSoon(uploadDelaySeconds)
                return
            }
            val event = JSONObject()
                .put("localId", UUID.randomUUID().toString())
                .put("eventCode", eventCode)
                .put("severity", severity)
                .put("component", component)
                .put("eventCount", 1)
                .put("occurredAt", occurredAt)
                .put("metadata", JSONObject(safeMetadata))
                .put("detailed", detailedActive)
            // With 50 stored entries, the range starts at 50 − 49 = 1. Indices 1..49 are copied
            // and the new event becomes the 50th.
            val bounded = JSONArray()
            ((existing.length() - (MAX_PENDING_EVENTS - 1)).coerceAtLeast(0) until existing.length())
                .forEach { bounded.put(existing.get(it)) }
            bounded.put(event)
            val editor = preferences.edit().putString(EVENTS, bounded.toString())
            if (persistSynchronously) editor.commit() else editor.apply()
        }
        flushSoon(uploadDelaySeconds)
    }

    fun flushSoon(delaySeconds: Long = NORMAL_UPLOAD_DELAY_SECONDS) {
        synchronized(lock) {
            // elapsedRealtime is monotonic, so changes to the wall clock do not disturb the
            // comparison.
            val requestedAtElapsedMs = SystemClock.elapsedRealtime() +
                TimeUnit.SECONDS.toMillis(delaySeconds)
            val currentFuture = scheduled
            // An unfinished flush due at or before the requested time is kept. For example, with
            // one due in 5 s, a 20 s request is ignored, while a 2 s request replaces it.
            if (currentFuture != null && !currentFuture.isDone && scheduledAtElapsedMs <= requestedAtElapsedMs) {
                return
            }
            // cancel(false) stops a queued flush but leaves a running one alone.
            currentFuture?.cancel(false)
            scheduledAtElapsedMs = requestedAtElapsedMs
            scheduled = executor.schedule(
                { flush() },
                delaySeconds,
                TimeUnit.SECONDS,
            )
        }
    }

    private fun flush() {
        synchronized(lock) {
            // Clearing the schedule before uploading lets flushSoon calls made during the upload
            // book a new flush.
            scheduled = null
            scheduledAtElapsedMs = Long.MAX_VALUE
        }
        // Without initialization nothing is uploaded, and no retry is scheduled.
        val app = context ?: return
        val activeClient = client ?: return
        val store = identityStore ?: return
        val pending = synchronized(lock) {
            val preferences = app.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            val existing = runCatching { JSONArray(preferences.getString(EVENTS, "[]")) }
                .getOrElse { JSONArray() }
            (0 until existing.length()).mapNotNull { index ->
                val item = existing.optJSONObject(index) ?: return@mapNotNull null
                val metadata = item.optJSONObject("metadata") ?: JSONObject()
                val metadataMap = metadata.keys().asSequence().associateWith { key -> metadata.get(key) }
                // Each event is paired with its localId so that only uploaded entries are removed
                // afterwards.
                item.optString("localId") to DeviceDiagnosticEvent(
                    eventCode = item.getString("eventCode"),
                    severity = item.getString("severity"),
                    component = item.getString("component"),
                    eventCount = item.optInt("eventCount", 1),
                    occurredAt = item.getString("occurredAt"),
                    metadata = metadataMap,
                )
            }
        }
        if (pending.isEmpty()) return
        // An unregistered identity leaves the queue untouched and retries after 90 seconds.
        val identity = store.loadOrCreate()
        if (!identity.registered) {
            flushSoon(RETRY_DELAY_SECONDS)
            return
        }
        val response = activeClient.uploadDiagnostics(identity, pending.map { it.second })
        // A null response is treated as a failed upload, and the same 90-second retry follows.
        if (response == null) {
            flushSoon(RETRY_DELAY_SECONDS)
            return
        }
        // The upload response doubles as the new diagnostic policy.
        updatePolicy(response)
        // The queue is reread here, so events appended during the upload are kept, and their own
        // flushSoon calls schedule them.
        val acknowledgedIds = pending.map { it.first }.toSet()
        synchronized(lock) {
            val preferences = app.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            val current = runCatching { JSONArray(preferences.getString(EVENTS, "[]")) }
                .getOrElse { JSONArray() }
            val remaining = JSONArray()
            for (index in 0 until current.length()) {
                val item = current.optJSONObject(index) ?: continue
                if (item.optString("localId") !in acknowledgedIds) remaining.put(item)
            }
            preferences.edit().putString(EVENTS, remaining.toString()).apply()
        }
    }

    /**
     * A new SimpleDateFormat is built on each call because instances are not thread-safe. It
     * prints UTC time with milliseconds and a trailing Z.
     */
    private fun utcNow(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }.format(Date())

    private fun utcAt(epochMs: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(epochMs.coerceAtLeast(0L)))
}
