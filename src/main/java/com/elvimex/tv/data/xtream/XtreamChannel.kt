package com.elvimex.tv.data.xtream

/**
 * A live channel from an Xtream Codes server.
 *
 * @param id                 The Xtream stream id.
 * @param categoryId         The Xtream category id (string).
 * @param name               Display name.
 * @param logoUrl            Channel logo image URL, if present.
 * @param epgChannelId       EPG channel id, if present.
 * @param number             The provider's channel number, if provided.
 * @param containerExtension Stream container extension (defaults to "ts").
 * @param catchupEnabled     Whether catch-up/replay is available for this channel.
 * @param catchupDays        Number of days of catch-up available.
 */
data class XtreamChannel(
    val id: Int,
    val categoryId: String,
    val name: String,
    val logoUrl: String?,
    val epgChannelId: String?,
    val number: Int? = null,
    val containerExtension: String = "ts",
    // Catch-up/replay capability.
    val catchupEnabled: Boolean = false,
    val catchupDays: Int = 0
)
