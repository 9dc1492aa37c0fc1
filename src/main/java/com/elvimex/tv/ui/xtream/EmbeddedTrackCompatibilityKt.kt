/*
 * Reports, for one track type in a Media3 Tracks snapshot, how many tracks exist, how many the
 * player can play, and which audio formats it cannot. inspectEmbeddedTracks walks every track of
 * each matching group and counts it, then counts it again as selectable if the group reports
 * support. Unsupported audio tracks are turned into short codec names by safeAudioFormatLabel and
 * gathered without repeats.
 */
@file:JvmName("EmbeddedTrackCompatibilityKt")

package com.elvimex.tv.ui.xtream

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Tracks
import java.util.Locale

fun inspectEmbeddedTracks(tracks: Tracks, type: @C.TrackType Int): EmbeddedTrackCompatibility {
    var embeddedCount = 0
    var selectableCount = 0
    // Keeps first-seen order and drops repeats, so two unsupported AC-3 tracks yield one "AC-3".
    val unsupportedFormats = linkedSetOf<String>()
    tracks.groups
        .filter { it.type == type }
        .forEach { group ->
            for (trackIndex in 0 until group.length) {
                embeddedCount += 1
                // Unsupported tracks of non-audio types get no label; they only leave
                // selectableCount below embeddedCount.
                if (group.isTrackSupported(trackIndex)) {
                    selectableCount += 1
                } else if (type == C.TRACK_TYPE_AUDIO) {
                    unsupportedFormats += safeAudioFormatLabel(group.getTrackFormat(trackIndex))
                }
            }
        }
    return EmbeddedTrackCompatibility(
        embeddedCount = embeddedCount,
        selectableCount = selectableCount,
        unsupportedFormats = unsupportedFormats.toList(),
    )
}

private fun safeAudioFormatLabel(format: Format): String {
    val mimeType = format.sampleMimeType.orEmpty().lowercase(Locale.US)
    val codecs = format.codecs.orEmpty().lowercase(Locale.US)
    // Joining both fields lets one substring check match either of them.
    val probe = "$mimeType $codecs"
    return when {
        // Order matters: "audio/eac3" also contains "ac3", so the JOC and E-AC-3 checks must come
        // before the AC-3 check.
        probe.contains("eac3-joc") || probe.contains("ec+3") -> "E-AC-3 JOC"
        probe.contains("eac3") || probe.contains("ec-3") -> "E-AC-3"
        probe.contains("ac3") || probe.contains("ac-3") || codecs.contains("ac-3") -> "AC-3"
        probe.contains("true-hd") || probe.contains("truehd") || probe.contains("mlp") -> "TrueHD"
        probe.contains("dts") || probe.contains("dca") -> "DTS"
        probe.contains("opus") -> "Opus"
        probe.contains("vorbis") -> "Vorbis"
        probe.contains("flac") -> "FLAC"
        probe.contains("alac") -> "ALAC"
        probe.contains("mp4a") || probe.contains("aac") -> "AAC"
        probe.contains("mpeg") || probe.contains("mp3") -> "MP3"
        // With no known codec, the raw codecs string is returned in its original casing, then the
        // MIME type.
        !format.codecs.isNullOrBlank() -> format.codecs.orEmpty()
        !format.sampleMimeType.isNullOrBlank() -> format.sampleMimeType.orEmpty()
        else -> "unknown audio codec"
    }
}
