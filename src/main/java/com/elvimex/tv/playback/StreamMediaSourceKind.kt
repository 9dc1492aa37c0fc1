/*
 * HLS for an M3U8 type or untyped .m3u8 URL; else PROGRESSIVE.
 */
package com.elvimex.tv.playback

internal enum class StreamMediaSourceKind {
    HLS,
    PROGRESSIVE,
}
