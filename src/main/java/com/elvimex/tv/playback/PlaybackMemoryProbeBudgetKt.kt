/*
 * Maps a video sample MIME type to a short label for the memory log; null gives none and any type
 * not listed gives other.
 */
@file:JvmName("PlaybackMemoryProbeBudgetKt")

package com.elvimex.tv.playback

import androidx.media3.common.MimeTypes

fun memoryProbeVideoType(mimeType: String?): String = when (mimeType) {
    MimeTypes.VIDEO_AV1 -> "av1"
    MimeTypes.VIDEO_H265 -> "hevc"
    MimeTypes.VIDEO_H264 -> "avc"
    MimeTypes.VIDEO_DOLBY_VISION -> "dolby_vision"
    MimeTypes.VIDEO_VP9 -> "vp9"
    MimeTypes.VIDEO_VP8 -> "vp8"
    MimeTypes.VIDEO_MPEG2 -> "mpeg2"
    MimeTypes.VIDEO_MP4V -> "mpeg4"
    null -> "none"
    else -> "other"
}
