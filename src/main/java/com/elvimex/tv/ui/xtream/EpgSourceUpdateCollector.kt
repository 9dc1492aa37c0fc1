/*
 * Filters a flow of EPG cache updates down to full refreshes of one profile and source, and
 * mirrors them into Compose state. Each accepted update sets the processing flag from its
 * progress. It clears the source selection while work runs. It then passes the status to
 * publishStatus with the revision counter.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState
import com.elvimex.tv.data.xtream.EpgCacheUpdate
import com.elvimex.tv.data.xtream.EpgRefreshStatus
import kotlinx.coroutines.flow.FlowCollector

internal class EpgSourceUpdateCollector(
    private val expectedProfileId: String,
    private val expectedSourceId: String,
    private val repositoryProcessing: MutableState<Boolean>,
    private val sourceSelected: MutableState<Boolean>,
    private val statusRevision: MutableState<Long>,
    private val status: MutableState<EpgRefreshStatus>
) : FlowCollector<EpgCacheUpdate> {
    override suspend fun emit(update: EpgCacheUpdate) {
        // Updates for another profile or source, and partial refreshes, are dropped without
        // touching any state.
        if (
            update.profileId != expectedProfileId ||
            update.sourceId != expectedSourceId ||
            !update.fullRefresh
        ) {
            return
        }

        repositoryProcessing.value = update.inProgress
        // Only an in-progress update resets the selection; a finished one leaves it unchanged.
        if (update.inProgress) {
            sourceSelected.value = false
        }
        publishStatus(statusRevision, status, update.status)
    }
}
