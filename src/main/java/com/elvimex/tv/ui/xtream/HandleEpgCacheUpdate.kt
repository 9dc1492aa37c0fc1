/*
 * Applies a notification from the EPG cache to the guide screen's state. It ignores updates for
 * other profiles or sources and tracks whether a full refresh is running. After a successful full
 * refresh it clears the per-channel readiness flags, then it bumps a revision counter and sets a
 * status label.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.elvimex.tv.data.xtream.EpgCacheUpdate
import com.elvimex.tv.data.xtream.XtreamProgram

internal fun handleEpgCacheUpdate(
    update: EpgCacheUpdate,
    profileId: String,
    activeEpgSourceId: String,
    epgByChannel: SnapshotStateMap<Int, List<XtreamProgram>>,
    shortEpgRequested: SnapshotStateMap<Int, Boolean>,
    shortEpgReady: SnapshotStateMap<Int, Boolean>,
    exactFullEpgReady: SnapshotStateMap<Int, Boolean>,
    fullEpgRefreshInProgressState: MutableState<Boolean>,
    epgStatusState: MutableState<String>,
    replaceEpgWindowOnNextReadState: MutableState<Boolean>,
    epgCacheRevisionState: MutableState<Int>
) {
    if (
        update.profileId != profileId ||
        update.sourceId != activeEpgSourceId
    ) {
        return
    }
    // In-progress notices only raise the refresh flag and set the label, and the revision is not
    // bumped.
    if (update.inProgress) {
        writeFullEpgRefreshInProgress(fullEpgRefreshInProgressState, true)
        val hasVisibleGuideData = epgByChannel.values.any { it.isNotEmpty() }
        writeEpgStatus(
            epgStatusState,
            if (hasVisibleGuideData) "GUIDE UPDATING" else "GUIDE LOADING"
        )
        return
    }
    // Non-full updates are ignored until the running full refresh reports its result.
    if (!update.fullRefresh && readFullEpgRefreshInProgress(fullEpgRefreshInProgressState)) {
        return
    }
    if (update.fullRefresh) {
        writeFullEpgRefreshInProgress(fullEpgRefreshInProgressState, false)
        // On success, the short-EPG and exact-full flags are reset, and the next read is told to
        // replace the EPG window.
        if (update.succeeded) {
            writeReplaceEpgWindowOnNextRead(replaceEpgWindowOnNextReadState, true)
            shortEpgRequested.clear()
            shortEpgReady.clear()
            exactFullEpgReady.clear()
        }
    }
    writeEpgCacheRevision(epgCacheRevisionState, readEpgCacheRevision(epgCacheRevisionState) + 1)
    val hasVisibleGuideData = epgByChannel.values.any { it.isNotEmpty() }
    writeEpgStatus(
        epgStatusState,
        when {
            // Order matters here: a successful full refresh reports UPDATING or LOADING, never
            // READY. A failed update that leaves cached programs yields GUIDE CACHED.
            update.fullRefresh && update.succeeded && hasVisibleGuideData -> "GUIDE UPDATING"
            update.fullRefresh && update.succeeded -> "GUIDE LOADING"
            update.succeeded -> "GUIDE READY"
            hasVisibleGuideData -> "GUIDE CACHED"
            else -> "GUIDE UNAVAILABLE"
        }
    )
}
