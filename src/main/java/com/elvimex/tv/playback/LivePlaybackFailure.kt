/*
 * The playback failure states a caller can receive: None clears an earlier error, and Error
 * carries an optional channel id and a technical code.
 */
package com.elvimex.tv.playback

sealed interface LivePlaybackFailure {
    data object None : LivePlaybackFailure
    data class Error(val channelId: Int?, val technicalCode: String) : LivePlaybackFailure
}
