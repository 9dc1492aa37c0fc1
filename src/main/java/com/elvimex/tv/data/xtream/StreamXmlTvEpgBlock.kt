/*
 * Streams an XMLTV program guide from the provider's EPG endpoint and parses it against the given
 * channels. Programs are handed to the caller in batches of up to 2,048, and the function tracks
 * which channels matched, which were capped and the time span the guide covers. The parser reports
 * matches and caps through callbacks that fill id sets. Buffered programs are flushed through
 * onBatch, and a final partial batch is flushed once parsing ends. A stage variable records where
 * work stood so failure logs can name it, and the connection is disconnected on every path. The
 * Success map is always empty because programs leave only through onBatch.
 */
package com.elvimex.tv.data.xtream

import android.os.SystemClock
import android.util.Log
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException

internal fun XtreamClient.streamXmlTvEpgBlock(
    channels: List<XtreamChannel>,
    credentials: XtreamCredentials,
    onBatch: (List<XtreamProgram>) -> Unit,
): XtreamEpgResult {
    // An empty channel list returns an empty success without opening any connection.
    if (channels.isEmpty()) return XtreamEpgResult.Success(emptyMap())
    val startedAt = SystemClock.elapsedRealtime()
    var databaseWriteMs = 0L
    var batchCount = 0
    // The stage moves from connect to read_parse, switches to database_write around each flush,
    // then ends at complete. Only the log lines read it.
    var stage = "connect"
    var total = 0
    var coverageStart: Long? = null
    var coverageEnd: Long? = null
    // These are sets, so each channel counts once no matter how many programs or match callbacks
    // it produces.
    val exactMatchedIds = linkedSetOf<Int>()
    val displayNameMatchedIds = linkedSetOf<Int>()
    val cappedIds = linkedSetOf<Int>()
    val matchedIds = linkedSetOf<Int>()
    val sourceType = credentials.epgSourceMode.name.lowercase(Locale.ROOT)
    Log.i("MacawEpgImport", "phase=stream_start sourceType=$sourceType channels=${channels.size}")
    val connection = openConnection(epgEndpoint(credentials), 90_000)
    try {
        // A non-2xx status throws here, and the generic catch below turns that into the
        // "unavailable" error result.
        if (connection.responseCode !in 200..299) throw IOException("EPG request failed")
        val decodedInput = connection.decodedXmlTvInput()
        stage = "read_parse"
        val batch = mutableListOf<XtreamProgram>()
        val diagnostics = decodedInput.use { input ->
            parseXmlTvPrograms(channels, input, credentials.epgSourceMode == EpgSourceMode.EXTERNAL, { channelId, displayName ->
                // An exact id match always wins over a display-name match for the same channel.
                if (displayName) {
                    if (channelId !in exactMatchedIds) displayNameMatchedIds.add(channelId)
                } else {
                    exactMatchedIds.add(channelId)
                    // Removing the id here moves a channel first matched by display name into the
                    // exact set, so the two sets never overlap.
                    displayNameMatchedIds.remove(channelId)
                }
            }, { channelId -> cappedIds.add(channelId) }) { program ->
                batch.add(program)
                total += 1
                matchedIds.add(program.channelId)
                // The first program seeds both bounds. After that they keep the earliest start and
                // latest end, so programs 100–200 and 50–150 give a coverage of 50–200.
                coverageStart = coverageStart?.let { minOf(it, program.startEpochSeconds) } ?: program.startEpochSeconds
                coverageEnd = coverageEnd?.let { maxOf(it, program.endEpochSeconds) } ?: program.endEpochSeconds
                if (batch.size >= 2_048) {
                    val writeStartedAt = SystemClock.elapsedRealtime()
                    stage = "database_write"
                    // The buffer is copied before it is cleared, so the consumer can safely keep
                    // the list it receives.
                    onBatch(batch.toList())
                    databaseWriteMs += SystemClock.elapsedRealtime() - writeStartedAt
                    batchCount += 1
                    batch.clear()
                    stage = "read_parse"
                    val elapsedMs = SystemClock.elapsedRealtime() - startedAt
                    Log.i("MacawEpgImport", "phase=progress sourceType=${credentials.epgSourceMode.name.lowercase(Locale.ROOT)} programs=$total matched=${matchedIds.size} cappedChannels=${cappedIds.size} batches=$batchCount databaseWriteMs=$databaseWriteMs elapsedMs=$elapsedMs")
                }
            }
        }
        // This flushes the remainder. For example, 5,000 programs give two full batches of 2,048
        // plus 904 here.
        if (batch.isNotEmpty()) {
            val writeStartedAt = SystemClock.elapsedRealtime()
            stage = "database_write"
            onBatch(batch)
            databaseWriteMs += SystemClock.elapsedRealtime() - writeStartedAt
            batchCount += 1
        }
        stage = "complete"
        val totalMs = SystemClock.elapsedRealtime() - startedAt
        // networkParseMs is the total time minus write time, clamped at zero. A missing coverage
        // bound is logged as 0.
        Log.i("MacawEpgImport", "phase=stream sourceType=${credentials.epgSourceMode.name.lowercase(Locale.ROOT)} channels=${channels.size} matched=${matchedIds.size} exact=${exactMatchedIds.size} displayName=${displayNameMatchedIds.size} programs=$total cappedChannels=${cappedIds.size} guideDeclared=${diagnostics.declaredGuideChannelCount} guideWithPrograms=${diagnostics.qualifyingGuideChannelCount} guideUnmatchedWithPrograms=${diagnostics.unmatchedQualifyingGuideChannelCount} guideUndeclaredWithPrograms=${diagnostics.undeclaredQualifyingGuideChannelCount} guideMultiTarget=${diagnostics.multiTargetGuideChannelCount} coverageStart=${coverageStart ?: 0L} coverageEnd=${coverageEnd ?: 0L} batches=$batchCount networkParseMs=${(totalMs - databaseWriteMs).coerceAtLeast(0L)} databaseWriteMs=$databaseWriteMs totalMs=$totalMs")
        // A stream that parsed but matched no programs is still reported as an error.
        return if (total == 0) {
            XtreamEpgResult.Error("The provider returned no matching guide data.")
        } else {
            XtreamEpgResult.Success(
                emptyMap(),
                matched = matchedIds.size,
                programs = total,
                exactMatches = exactMatchedIds.size,
                displayNameMatches = displayNameMatchedIds.size,
                coverageStartEpochSeconds = coverageStart,
                coverageEndEpochSeconds = coverageEnd,
                cappedChannelCount = cappedIds.size,
                declaredGuideChannels = diagnostics.declaredGuideChannelCount,
                qualifyingGuideChannels = diagnostics.qualifyingGuideChannelCount,
                unmatchedQualifyingGuideChannels = diagnostics.unmatchedQualifyingGuideChannelCount,
                undeclaredQualifyingGuideChannels = diagnostics.undeclaredQualifyingGuideChannelCount,
                multiTargetGuideChannels = diagnostics.multiTargetGuideChannelCount,
            )
        }
    } catch (cancelled: CancellationException) {
        Log.w("MacawEpgImport", "phase=stream outcome=cancelled failureStage=$stage durationMs=${SystemClock.elapsedRealtime() - startedAt}")
        // This is rethrown so cancellation propagates instead of becoming an Error result. It must
        // precede the Exception catch because CancellationException is an Exception subclass.
        throw cancelled
    } catch (exception: Exception) {
        Log.w("MacawEpgImport", "phase=stream outcome=failed failureStage=$stage failureClass=${exception.javaClass.simpleName} durationMs=${SystemClock.elapsedRealtime() - startedAt}")
        return XtreamEpgResult.Error("The full program guide is unavailable.")
    } finally {
        // This runs on every path, including the success and error returns.
        connection.disconnect()
    }
}
