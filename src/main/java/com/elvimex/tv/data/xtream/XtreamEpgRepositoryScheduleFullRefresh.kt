/*
 * Timer body: sleeps until dueAt, at least 1 ms, and clears its own timer entry and due time. If
 * not cancelled and the key is enrolled, it waits out any active full refresh, then re-evaluates
 * through ensureAutomaticRefresh with coverage measured on sampleIds.
 */
package com.elvimex.tv.data.xtream

import kotlin.ranges.coerceAtLeast
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

private suspend fun XtreamEpgRepository.scheduleFullRefreshTimer(
    dueAt: Long,
    key: String,
    credentials: XtreamCredentials,
    channels: List<XtreamChannel>,
    sampleIds: List<Int>,
    job: Ref.ObjectRef<Job>,
) {
    delay((dueAt - clockMillis().toLong()).coerceAtLeast(1L))
    synchronized(timerLock) {
        // Removal needs this exact job, so a replacement timer's entry and due time survive.
        if (refreshJobs.remove("$key:timer", job.element)) timerDueAt.remove(key)
    }
    currentCoroutineContext().ensureActive()
    if (key in automaticSources) {
        if (XtreamEpgRepository.isFullRefreshActive(key)) awaitFullRefresh(credentials, key)
        ensureAutomaticRefresh(credentials, channels, cachedCoverageEnd(credentials, sampleIds), sampleIds)
    }
}
