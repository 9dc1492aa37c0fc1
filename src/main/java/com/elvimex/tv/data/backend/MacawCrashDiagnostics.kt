/*
 * Records uncaught Java exceptions as small JSON crash markers in private shared preferences, then
 * on a later launch turns those markers into CapturedAppExit events, adding the system's
 * historical process-exit records on API 30 and later. install chains a default uncaught-exception
 * handler that writes a marker before passing the crash on. readPreviousExits only reads;
 * acknowledgePreviousExits, given the same batch, removes the reported markers and stores the
 * newest exit timestamp. Without that acknowledge call, the next read returns the same markers and
 * exits again. Stored fields are limited to sanitized names and a short hash, and are checked
 * again when read back.
 */
package com.elvimex.tv.data.backend

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Process
import android.os.StatFs
import android.os.SystemClock
import java.security.MessageDigest
import java.util.Locale
import kotlin.math.abs
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject

object MacawCrashDiagnostics {
    private const val PREFERENCES = "macaw_crash_diagnostics"
    private const val CRASH_MARKERS = "crash_markers"
    private const val LAST_EXIT_TIMESTAMP = "last_exit_timestamp"
    private const val EXIT_HISTORY_INITIALIZED = "exit_history_initialized"
    private const val MAX_CRASH_MARKERS = 5
    private const val MAX_EXIT_HISTORY = 8
    /**
     * A system crash record whose timestamp lies within 120,000 ms (two minutes) of any stored
     * marker is treated as the same crash as that marker.
     */
    private const val MATCH_WINDOW_MS = 120_000L
    /**
     * Taken when this object is first initialized, so a marker's processUptimeMs counts from the
     * first use of this object.
     */
    private val processStartedAtMs = SystemClock.elapsedRealtime()

    /**
     * Volatile so the check outside the lock sees a value written inside it; the second check
     * under synchronized stops two concurrent calls from installing two handlers.
     */
    @Volatile
    private var installed = false

    fun install(context: Context) {
        if (installed) {
            return
        }
        synchronized(this) {
            if (installed) {
                return
            }
            // The application context is captured so the long-lived handler does not hold whatever
            // context the caller passed.
            val appContext = context.applicationContext
            val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                runCatching {
                    // Wrapped in runCatching so a failure while writing the marker still lets the
                    // crash reach the previous handler.
                    persistCrashMarker(appContext, throwable)
                }
                // Chaining keeps the earlier handler's behaviour; with no earlier handler, the
                // process ends itself so the crashed thread does not leave it running half-broken.
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, throwable)
                } else {
                    Process.killProcess(Process.myPid())
                    exitProcess(10)
                }
            }
            // Set only after the handler is in place, so a failure before this point lets a later
            // call try again.
            installed = true
        }
    }

    /**
     * Builds the batch without writing preferences; markers come first in the list, followed by
     * system exits in timestamp order.
     */
    internal fun readPreviousExits(context: Context): CapturedAppExitBatch {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val crashMarkers = readCrashMarkers(preferences.getString(CRASH_MARKERS, "[]"))
        val baseMetadata = currentDeviceMetadata(context)
        val exits = mutableListOf<CapturedAppExit>()
        // Each marker becomes an APP_CRASHED event; an uptime under 30,000 ms marks a startup
        // crash (e.g. 12,000 gives true), and uptime is capped at one day, 86,400,000 ms.
        exits += crashMarkers.map { marker ->
            CapturedAppExit(
                appEventType = "APP_CRASHED",
                severity = "critical",
                occurredAtMs = marker.timestampMs,
                metadata = baseMetadata + mapOf(
                    "failureClass" to "JAVA_UNCAUGHT_EXCEPTION",
                    "exceptionType" to marker.exceptionType,
                    "exceptionFingerprint" to marker.fingerprint,
                    "startupCrash" to (marker.processUptimeMs < 30_000L),
                    "processUptimeMs" to marker.processUptimeMs.coerceAtMost(86_400_000L)
                ) + buildMap {
                    // These two optional fields appear only when the stored values passed
                    // validation in readCrashMarkers.
                    marker.crashArea?.let { put("crashArea", it) }
                    marker.crashLocation?.let { put("crashLocation", it) }
                }
            )
        }
        // Below API 30 this stays the stored value, and that value is ignored on acknowledge
        // because initializeExitHistory is false there.
        var lastObservedExitTimestamp =
            preferences.getLong(LAST_EXIT_TIMESTAMP, 0L)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val activityManager = context.getSystemService(ActivityManager::class.java)
            // A pid of 0 asks for records of any process of this package, at most 8; a missing
            // service or a thrown exception gives an empty list.
            val historicalExits = runCatching {
                activityManager
                    ?.getHistoricalProcessExitReasons(
                        context.packageName,
                        /* pid = */ 0,
                        MAX_EXIT_HISTORY
                    )
                    .orEmpty()
            }.getOrDefault(emptyList())
            val newestExitTimestamp =
                historicalExits.maxOfOrNull { it.timestamp } ?: 0L
            val exitHistoryInitialized =
                preferences.getBoolean(EXIT_HISTORY_INITIALIZED, false)
            val previousExitTimestamp =
                preferences.getLong(LAST_EXIT_TIMESTAMP, 0L)
            // Until the first acknowledge on API 30+, no system exits are reported, so history
            // from before tracking began is skipped. Example: flag false and newest exit 5000
            // gives only markers; after acknowledge, only exits newer than 5000 are reported.
            if (exitHistoryInitialized) {
                exits += historicalExits
                    .asSequence()
                    .filter { it.timestamp > previousExitTimestamp }
                    .sortedBy { it.timestamp }
                    .mapNotNull { exit ->
                        capturedExit(exit, crashMarkers, baseMetadata)
                    }
            }
            // maxOf keeps the stored mark from moving back to 0 when the history is empty.
            lastObservedExitTimestamp = maxOf(previousExitTimestamp, newestExitTimestamp)
        }
        // takeLast keeps the last 8 events, so older markers drop first; a dropped marker stays
        // stored because acknowledge removes only markers whose timestamps are in the batch.
        return CapturedAppExitBatch(
            events = exits.takeLast(MAX_EXIT_HISTORY),
            newestExitTimestamp = lastObservedExitTimestamp,
            initializeExitHistory = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        )
    }

    internal fun acknowledgePreviousExits(
        context: Context,
        batch: CapturedAppExitBatch
    ) {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // Markers are matched back to storage by timestamp alone, so every stored marker sharing a
        // reported timestamp is removed.
        val reportedMarkerTimestamps = batch.events
            .filter { it.metadata["failureClass"] == "JAVA_UNCAUGHT_EXCEPTION" }
            .map { it.occurredAtMs }
            .toSet()
        val stored = runCatching {
            JSONArray(preferences.getString(CRASH_MARKERS, "[]"))
        }.getOrElse { JSONArray() }
        val remaining = JSONArray()
        for (index in 0 until stored.length()) {
            // Entries that are not JSON objects are not copied into remaining, so they are dropped
            // from storage.
            val item = stored.optJSONObject(index) ?: continue
            if (item.optLong("timestampMs") !in reportedMarkerTimestamps) {
                remaining.put(item)
            }
        }
        val editor = preferences
            .edit()
            .putString(CRASH_MARKERS, remaining.toString())
        // Crash markers in the batch are cleared on every call, but the history mark is written
        // only when the batch was read on API 30 or later.
        if (batch.initializeExitHistory) {
            editor
                .putBoolean(EXIT_HISTORY_INITIALIZED, true)
                .putLong(LAST_EXIT_TIMESTAMP, batch.newestExitTimestamp)
        }
        // commit writes synchronously, so the markers are gone before this method returns.
        editor.commit()
    }

    /**
     * Runs on the crashing thread; commit is used because the process ends right after, and an
     * asynchronous write might never reach disk.
     */
    private fun persistCrashMarker(context: Context, throwable: Throwable) {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val existing = runCatching {
            JSONArray(preferences.getString(CRASH_MARKERS, "[]"))
        }.getOrElse { JSONArray() }
        val updated = JSONArray()
        // Keeps at most the newest 4 existing markers so that, with the new one, 5 remain; e.g. 7
        // stored gives firstIndex 3, copying indices 3 to 6.
        val firstIndex = (existing.length() - (MAX_CRASH_MARKERS - 1)).coerceAtLeast(0)
        for (index in firstIndex until existing.length()) {
            updated.put(existing.optJSONObject(index))
        }
        updated.put(
            JSONObject()
                .put("timestampMs", System.currentTimeMillis())
                .put(
                    "processUptimeMs",
                    (SystemClock.elapsedRealtime() - processStartedAtMs)
                        .coerceAtLeast(0L)
                )
                .put("exceptionType", safeExceptionType(throwable))
                .put("fingerprint", exceptionFingerprint(throwable))
                .also { marker ->
                    firstMacawFrame(throwable)?.let { frame ->
                        marker.put("crashArea", crashArea(frame.className))
                        marker.put("crashLocation", safeCrashLocation(frame))
                    }
                }
        )
        preferences.edit().putString(CRASH_MARKERS, updated.toString()).commit()
    }

    /**
     * Re-checks every stored field so a damaged or unexpected entry is skipped rather than
     * reported; unparsable JSON yields an empty list.
     */
    private fun readCrashMarkers(raw: String?): List<CrashMarker> {
        val markers = runCatching { JSONArray(raw ?: "[]") }
            .getOrElse { JSONArray() }
        return buildList {
            for (index in 0 until markers.length()) {
                val item = markers.optJSONObject(index) ?: continue
                val timestampMs = item.optLong("timestampMs")
                val exceptionType = item.optString("exceptionType")
                val fingerprint = item.optString("fingerprint")
                // The fingerprint must be 16 lowercase hex characters, the form
                // exceptionFingerprint produces from 8 digest bytes.
                if (timestampMs <= 0L ||
                    !exceptionType.matches(Regex("^[A-Za-z0-9_$]{1,64}$")) ||
                    !fingerprint.matches(Regex("^[a-f0-9]{16}$"))
                ) {
                    continue
                }
                // optString gives an empty string for a missing key, which is not in CRASH_AREAS
                // and so becomes null.
                val crashArea = item
                    .optString("crashArea")
                    .takeIf { it in CRASH_AREAS }
                val crashLocation = item
                    .optString("crashLocation")
                    .takeIf { it.matches(Regex("^[A-Za-z0-9_$#.]{1,120}$")) }
                add(
                    CrashMarker(
                        timestampMs = timestampMs,
                        processUptimeMs = item.optLong("processUptimeMs").coerceAtLeast(0L),
                        exceptionType = exceptionType,
                        fingerprint = fingerprint,
                        crashArea = crashArea,
                        crashLocation = crashLocation,
                    )
                )
            }
        }
    }

    /**
     * Returns null for records already covered by a marker and for exit reasons not listed below.
     */
    private fun capturedExit(
        exit: ApplicationExitInfo,
        crashMarkers: List<CrashMarker>,
        baseMetadata: Map<String, Any?>
    ): CapturedAppExit? {
        // Skip system records already covered by a persisted Java crash marker.
        if (exit.reason == ApplicationExitInfo.REASON_CRASH ||
            exit.reason == ApplicationExitInfo.REASON_INITIALIZATION_FAILURE
        ) {
            // Any one marker within the window suppresses the record; e.g. a marker at 100,000 and
            // a system crash at 190,000 differ by 90,000 ms, so the record is skipped.
            val hasMatchingJavaCrash = crashMarkers.any { marker ->
                abs(marker.timestampMs - exit.timestamp) <= MATCH_WINDOW_MS
            }
            if (hasMatchingJavaCrash) {
                return null
            }
        }
        // Each reason maps to event type, severity and failure class; any other reason, such as a
        // user-requested exit, gives no event.
        val classification = when (exit.reason) {
            ApplicationExitInfo.REASON_ANR ->
                Triple("APP_NOT_RESPONDING", "critical", "ANR")
            ApplicationExitInfo.REASON_CRASH_NATIVE ->
                Triple("APP_CRASHED", "critical", "NATIVE_CRASH")
            ApplicationExitInfo.REASON_CRASH ->
                Triple(
                    "APP_CRASHED",
                    "critical",
                    "ANDROID_RUNTIME_CRASH"
                )
            ApplicationExitInfo.REASON_INITIALIZATION_FAILURE ->
                Triple(
                    "APP_CRASHED",
                    "critical",
                    "INITIALIZATION_FAILURE"
                )
            ApplicationExitInfo.REASON_LOW_MEMORY ->
                Triple(
                    "APP_LOW_MEMORY_EXIT",
                    "warning",
                    "LOW_MEMORY"
                )
            ApplicationExitInfo.REASON_SIGNALED ->
                Triple(
                    "APP_SYSTEM_TERMINATED",
                    "warning",
                    "PROCESS_SIGNALLED"
                )
            ApplicationExitInfo.REASON_DEPENDENCY_DIED ->
                Triple(
                    "APP_SYSTEM_TERMINATED",
                    "warning",
                    "DEPENDENCY_DIED"
                )
            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE ->
                Triple(
                    "APP_SYSTEM_TERMINATED",
                    "warning",
                    "EXCESSIVE_RESOURCE_USAGE"
                )
            else -> return null
        }
        return CapturedAppExit(
            appEventType = classification.first,
            severity = classification.second,
            occurredAtMs = exit.timestamp,
            metadata = baseMetadata + buildMap {
                put("failureClass", classification.third)
                // Importance is clamped to 0 through 1,000 so an out-of-range value cannot reach
                // the report.
                put("processImportance", exit.importance.coerceIn(0, 1_000))
                // Memory sizes are in kilobytes; they are added only when the system recorded a
                // positive value, capped at 1,000,000,000.
                if (exit.pss > 0L) {
                    put("pssKb", exit.pss.coerceAtMost(1_000_000_000L))
                }
                if (exit.rss > 0L) {
                    put("rssKb", exit.rss.coerceAtMost(1_000_000_000L))
                }
            }
        )
    }

    private fun currentDeviceMetadata(context: Context): Map<String, Any?> {
        val activityManager = context.getSystemService(ActivityManager::class.java)
        // Free space on the app's files volume in megabytes; if the stat call fails, 0 is
        // reported.
        val availableStorageMb = runCatching {
            StatFs(context.filesDir.absolutePath).availableBytes / (1024 * 1024)
        }.getOrDefault(0L)
        return buildMap {
            put("androidApi", Build.VERSION.SDK_INT)
            put("deviceManufacturer", sanitizeDeviceName(Build.MANUFACTURER))
            put("deviceModel", sanitizeDeviceName(Build.MODEL))
            // Memory fields are added only when the ActivityManager service is available.
            activityManager?.let { manager ->
                put("memoryClassMb", manager.memoryClass.coerceAtLeast(0))
                put("lowRamDevice", manager.isLowRamDevice)
            }
            put("availableStorageMb", availableStorageMb.coerceIn(0L, 10_000_000L))
        }
    }

    private fun sanitizeDeviceName(value: String): String {
        // Characters outside the allowed set become underscores and the result is cut to 80; a
        // blank name, such as an empty one, is reported as unknown.
        return value
            .replace(Regex("[^A-Za-z0-9 ._()+-]"), "_")
            .take(80)
            .ifBlank { "unknown" }
    }

    private fun safeExceptionType(throwable: Throwable): String {
        // An anonymous class has an empty simple name, which ifBlank turns into Throwable.
        return throwable.javaClass.simpleName
            .replace(Regex("[^A-Za-z0-9_$]"), "_")
            .take(64)
            .ifBlank { "Throwable" }
    }

    private fun exceptionFingerprint(throwable: Throwable): String {
        // Uses at most 4 throwables in the cause chain, each giving its class name plus up to 8
        // com.elvimex.tv frames as Class#method. Messages and line numbers are left out, so a repeat
        // of the same failure gives the same fingerprint.
        val identity = throwable.causeChain()
            .take(4)
            .flatMap { cause ->
                sequenceOf(cause.javaClass.name) +
                    cause.stackTrace
                        .asSequence()
                        .filter { it.className.startsWith("com.elvimex.tv") }
                        .take(8)
                        .map { "${it.className}#${it.methodName}" }
            }
            .joinToString("|")
        val digest =
            MessageDigest
                .getInstance("SHA-256")
                .digest(identity.toByteArray(Charsets.UTF_8))
        // The first 8 digest bytes become 16 hex digits; %02x on a Byte prints negative values as
        // their unsigned two-digit form.
        return digest.take(8).joinToString(separator = "") { "%02x".format(it) }
    }

    private fun firstMacawFrame(throwable: Throwable): StackTraceElement? {
        // Frames of the outer throwable are searched before those of its causes, across at most 4
        // throwables.
        return throwable.causeChain()
            .take(4)
            .flatMap { it.stackTrace.asSequence() }
            .firstOrNull { it.className.startsWith("com.elvimex.tv") }
    }

    /**
     * Every result is a member of CRASH_AREAS, which readCrashMarkers requires for a stored area
     * to be kept.
     */
    private fun crashArea(className: String): String {
        val lower = className.lowercase(Locale.ROOT)
        // The first match wins, so order matters: "com.elvimex.tv.ui.playback.X" maps to "playback",
        // not "interface".
        return when {
            ".playback." in lower -> "playback"
            "epg" in lower || "guide" in lower -> "epg"
            "catalog" in lower -> "catalog"
            ".backend." in lower -> "backend"
            "search" in lower || ".library." in lower -> "search"
            "settings" in lower -> "settings"
            ".ui." in lower -> "interface"
            else -> "application"
        }
    }

    /**
     * Up to 80 characters of simple class name, then #, then up to 38 of method name make at most
     * 119, within the 120 limit readCrashMarkers enforces.
     */
    private fun safeCrashLocation(frame: StackTraceElement): String {
        val className =
            frame.className.substringAfterLast('.')
                .replace(Regex("[^A-Za-z0-9_$]"), "_")
                .take(80)
        val methodName =
            frame.methodName
                .replace(Regex("[^A-Za-z0-9_$]"), "_")
                .take(38)
        return "$className#$methodName"
    }

    private fun Throwable.causeChain(): Sequence<Throwable> {
        // The sequence ends at the first null cause; callers cap it with take(4), which also
        // bounds a chain that loops back on itself.
        return generateSequence(this) { current ->
            current.cause
        }
    }

    /**
     * Must list every value crashArea can return, or readCrashMarkers would drop that area on
     * reading.
     */
    private val CRASH_AREAS =
        setOf(
            "application",
            "playback",
            "epg",
            "catalog",
            "backend",
            "search",
            "settings",
            "interface"
        )

    /**
     * The checked form of one stored marker, as produced by readCrashMarkers.
     */
    private data class CrashMarker(
        val timestampMs: Long,
        val processUptimeMs: Long,
        val exceptionType: String,
        val fingerprint: String,
        val crashArea: String?,
        val crashLocation: String?,
    )
}
