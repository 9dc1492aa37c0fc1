/*
 * Shares one bitmap queue across the process, downloading on the IO dispatcher with three
 * background slots and one hero slot.
 */
package com.elvimex.tv.ui.xtream

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

internal object ArtworkRequestCoordinator {
    private val queue = ArtworkRequestQueue<Bitmap?>(
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
        backgroundConcurrency = 3,
        heroConcurrency = 1,
    )

    /**
     * Callers with the same key share the first caller's download and priority.
     */
    suspend fun load(
        key: String,
        priority: ArtworkPriority,
        download: suspend () -> Bitmap?,
    ): Bitmap? = queue.load(key = key, priority = priority, download = download)
}
