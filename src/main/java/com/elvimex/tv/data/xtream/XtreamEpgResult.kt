/*
 * Represents the outcome of a guide data load as either a success or an error. A success holds
 * programs grouped by an integer channel key, along with matching and coverage counts. An error
 * holds a message and an optional connection failure.
 */
package com.elvimex.tv.data.xtream

sealed interface XtreamEpgResult {
    /**
     * When left out, the two derived counts come from the map. For example, {1: [a, b], 2: []}
     * gives matchedChannelCount 1 and programCount 2. Every other count defaults to zero, and both
     * coverage bounds default to null.
     */
    data class Success(
        val programsByChannel: Map<Int, List<XtreamProgram>>,
        val matchedChannelCount: Int = programsByChannel.count { (_, programs) -> programs.isNotEmpty() },
        val programCount: Int = programsByChannel.values.sumOf { it.size },
        val exactMatchedChannelCount: Int = 0,
        val displayNameMatchedChannelCount: Int = 0,
        val coverageStartEpochSeconds: Long? = null,
        val coverageEndEpochSeconds: Long? = null,
        val cappedChannelCount: Int = 0,
        val declaredGuideChannelCount: Int = 0,
        val qualifyingGuideChannelCount: Int = 0,
        val unmatchedQualifyingGuideChannelCount: Int = 0,
        val undeclaredQualifyingGuideChannelCount: Int = 0,
        val multiTargetGuideChannelCount: Int = 0,
    ) : XtreamEpgResult

    data class Error(val message: String, val failure: XtreamConnectionFailure? = null) : XtreamEpgResult
}
