/*
 * Playback thresholds in milliseconds: one minute remaining, thirty seconds resume.
 */
@file:JvmName("EpisodePlaybackPreferencesRepositoryKt")

package com.elvimex.tv.data.library

internal const val MIN_EPISODE_REMAINING_MS = 60L * 1_000L
internal const val MIN_EPISODE_RESUME_MS = 30L * 1_000L
