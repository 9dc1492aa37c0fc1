/*
 * Merges concurrent loads by key and caps running downloads per priority. Each caller registers
 * under the lock as a consumer of a lazily started shared Deferred, then starts and awaits it. The
 * task removes itself from the map when it completes. A key whose task was cancelled is joined and
 * retried, and the last consumer to leave cancels an unfinished task.
 */
package com.elvimex.tv.ui.xtream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore

internal class ArtworkRequestQueue<T>(
    private val scope: CoroutineScope,
    backgroundConcurrency: Int,
    heroConcurrency: Int,
) {
    private val backgroundSlots = Semaphore(backgroundConcurrency)
    private val heroSlots = Semaphore(heroConcurrency)
    private val lock = Any()
    private val inFlight = LinkedHashMap<String, Request<T>>()

    suspend fun load(
        key: String,
        priority: ArtworkPriority,
        download: suspend () -> T,
    ): T {
        while (true) {
            currentCoroutineContext().ensureActive()
            // A cancelled scope would only produce cancelled tasks, so the retry loop must stop
            // here.
            scope.coroutineContext.ensureActive()

            // Requests for the same key share one download; each caller counts as a consumer.
            val (request, shouldStart) = synchronized(lock) {
                val current = inFlight[key] ?: run {
                    val task = scope.async(start = CoroutineStart.LAZY) {
                        // Priority comes from the caller that created the task; later callers with
                        // another priority wait on this same pool.
                        val semaphore = if (priority == ArtworkPriority.HERO) heroSlots else backgroundSlots
                        semaphore.acquire()
                        try {
                            currentCoroutineContext().ensureActive()
                            download()
                        } finally {
                            semaphore.release()
                        }
                    }
                    val created = Request(task = task, consumers = 0)
                    inFlight[key] = created
                    task.invokeOnCompletion {
                        synchronized(lock) {
                            // The identity check keeps an older task's completion from removing a
                            // newer Request for the same key.
                            if (inFlight[key] === created) inFlight.remove(key)
                        }
                    }
                    created
                }
                // A cancelled task can stay in the map until its completion handler runs, so it is
                // not joined as a consumer.
                val acquired = if (current.task.isCancelled) {
                    false
                } else {
                    current.consumers += 1
                    true
                }
                current to acquired
            }

            // A cancelled shared request is waited out and then replaced on the next pass.
            if (!shouldStart) {
                request.task.join()
                continue
            }

            return try {
                // Start does nothing once the task has begun, so every consumer may call it.
                request.task.start()
                request.task.await()
            } finally {
                synchronized(lock) {
                    request.consumers -= 1
                    // The last consumer leaving cancels a download nobody waits for anymore.
                    if (request.consumers == 0 && request.task.isCompleted.not()) {
                        request.task.cancel()
                    }
                }
            }
        }
    }

    private class Request<T>(
        val task: Deferred<T>,
        var consumers: Int = 0,
    )
}
