package com.elvimex.tv.playback

import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException

/**
 * Returns the format hint to apply before Media3's own media-type
 * detection; only Matroska URLs get one.
 */
internal fun initialStreamMimeType(streamUrl: String): String? =
    if (streamUrl.hasStreamExtension("mkv")) MimeTypes.VIDEO_MATROSKA else null

/**
 * Chooses a fallback after a source-format failure: a progressive source
 * failing with a container parsing error is retried as HLS, and an HLS
 * source failing with a manifest parsing error is retried as MPEG-TS.
 */
internal fun alternateStreamMimeType(
    streamUrl: String,
    currentMimeType: String?,
    errorCode: Int,
): String? = when (mediaSourceKind(streamUrl, currentMimeType)) {
    StreamMediaSourceKind.PROGRESSIVE -> {
        if (errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED ||
            errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED
        ) {
            MimeTypes.APPLICATION_M3U8
        } else {
            // Non-parsing errors, such as network failures, get no format fallback.
            null
        }
    }

    StreamMediaSourceKind.HLS -> {
        if (errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED ||
            errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED
        ) {
            MimeTypes.VIDEO_MP2T
        } else {
            null
        }
    }
}

internal fun mediaSourceKind(streamUrl: String, mimeType: String?): StreamMediaSourceKind = when {
    // An explicit MIME type decides; the URL extension is consulted only when none is given.
    mimeType == MimeTypes.APPLICATION_M3U8 -> StreamMediaSourceKind.HLS
    // A VIDEO_MP2T fallback on an .m3u8 URL is therefore classed PROGRESSIVE.
    mimeType == null && streamUrl.hasStreamExtension("m3u8") -> StreamMediaSourceKind.HLS
    else -> StreamMediaSourceKind.PROGRESSIVE
}

/**
 * Query and fragment are dropped and trailing slashes trimmed, so "a/b.mkv?x=1" and "a/b.mkv/"
 * both match.
 */
private fun String.hasStreamExtension(extension: String): Boolean = substringBefore('?')
    .substringBefore('#')
    .trimEnd('/')
    .substringAfterLast('/')
    .endsWith(".$extension", ignoreCase = true)
