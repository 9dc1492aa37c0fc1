/*
 * Reports one EPG cache refresh's scope, outcome and progress per profile and source.
 */
package com.elvimex.tv.data.xtream

data class EpgCacheUpdate(
    val profileId: String,
    val sourceId: String,
    val fullRefresh: Boolean,
    val succeeded: Boolean,
    val status: EpgRefreshStatus,
    val inProgress: Boolean = false,
)
