package com.elvimex.tv.data.xtream

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Coalesces identical in-flight catalog loads so the operation for a given key runs
 * only once at a time; simultaneous callers with the same key share one result.
 */
class CatalogRequestCoalescer {

    /**
     * Guarded by synchronized(requests). Values are stored as Any and cast back in run, so callers
     * sharing a key must expect the same type.
     */
    private val requests = linkedMapOf<Any, CompletableDeferred<Any>>()

    suspend fun <T : Any> run(key: Any, load: suspend () -> T): T {
        while (true) {
            currentCoroutineContext().ensureActive()
            var owner = false
            val deferred =
                synchronized(requests) {
                    requests[key] ?: CompletableDeferred<Any>().also {
                        requests[key] = it
                        owner = true
                    }
                }
            // A non-cancellation failure of the owner's load is rethrown to every waiter. Only
            // cancellation leads to a retry.
            if (!owner) {
                try {
                    @Suppress("UNCHECKED_CAST")
                    return deferred.await() as T
                } catch (cancelled: CancellationException) {
                    // The owning load was cancelled: unless this caller is cancelled too,
                    // drop the stale entry and start over.
                    currentCoroutineContext().ensureActive()
                    synchronized(requests) {
                        // The identity check keeps a newer load registered under the same key from
                        // being removed.
                        if (requests[key] === deferred) requests.remove(key)
                    }
                    continue
                }
            }
            val value =
                try {
                    // The deferred is completed before the entry is removed, so callers that
                    // already joined get this value.
                    load().also { deferred.complete(it) }
                } catch (error: Throwable) {
                    try {
                        deferred.completeExceptionally(error)
                        throw error
                    } finally {
                        synchronized(requests) {
                            if (requests[key] === deferred) requests.remove(key)
                        }
                    }
                }
            // Only in-flight loads are shared; once done, the next call for the key loads afresh.
            synchronized(requests) {
                if (requests[key] === deferred) requests.remove(key)
            }
            return value
        }
    }
}
