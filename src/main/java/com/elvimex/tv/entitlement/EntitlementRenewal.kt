package com.elvimex.tv.entitlement

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex

/**
 * Timer-free renewal policy.
 *
 * - The 12-hour age gate decides whether a refresh is due. An unverified
 *   snapshot is always due once its backoff has passed.
 * - The 15m→30m→60m (capped) backoff counts failed attempts and is reset when
 *   the snapshot's identity or revision changes.
 * - It never schedules; it only runs the fetch the caller started.
 */
class EntitlementRenewal(private val elapsedMs: () -> Long) {

  val mutex = Mutex()
  private var identity: String? = null
  private var revision = -1L
  private var failures = 0
  private var retryAt = 0L

  private fun observe(snapshot: VerificationSnapshot) {
    if (identity != snapshot.identity || revision != snapshot.revision) {
      identity = snapshot.identity
      revision = snapshot.revision
      failures = 0
      retryAt = 0L
    }
  }

  /** Records a failed refresh attempt and pushes back the next retry. */
  fun failed(snapshot: VerificationSnapshot) {
    observe(snapshot)
    // Capped at the table size so the index stays in range: failures 1, 2 and 3+ wait 15, 30 and
    // 60 minutes.
    failures = (failures + 1).coerceAtMost(RETRY_MS.size)
    retryAt = elapsedMs() + RETRY_MS[failures - 1]
  }

  private fun due(snapshot: VerificationSnapshot): Boolean {
    observe(snapshot)
    // The backoff gate applies even when the snapshot is unverified or old enough to renew.
    if (elapsedMs() < retryAt) return false
    return !snapshot.verified || snapshot.ageMs >= RENEW_AFTER_MS
  }

  /**
   * Runs at most one refresh at a time: checks [foreground] and [snapshot] before
   * the request, suspends in [fetch], then calls [apply] only if still in the
   * foreground and the snapshot's identity and revision are unchanged.
   */
  suspend fun <T> refreshIfDue(
    snapshot: () -> VerificationSnapshot?,
    foreground: () -> Boolean,
    fetch: suspend () -> T?,
    apply: (T) -> Unit,
  ): Boolean {
    // tryLock rather than lock, so an overlapping call returns false instead of waiting.
    if (!foreground() || !mutex.tryLock()) return false
    try {
      val at = snapshot() ?: return false
      if (!due(at)) return false
      failed(at) // the attempt counts as failed until a result is applied
      val success = fetch()
      // Backoff is measured from when the fetch ends, not from when it started.
      retryAt = elapsedMs() + RETRY_MS[failures - 1]
      if (success == null) return false
      val after = snapshot() ?: return false
      // A result fetched for an older snapshot, or after leaving the foreground, is dropped.
      if (!foreground() || at.identity != after.identity || at.revision != after.revision) {
        return false
      }
      apply(success)
      return true
    } catch (cancelled: CancellationException) {
      // Cancellation is rethrown so the coroutine still stops; finally still releases the lock.
      throw cancelled
    } catch (e: Exception) {
      if (failures > 0) retryAt = elapsedMs() + RETRY_MS[failures - 1]
      return false
    } finally {
      mutex.unlock()
    }
  }

  companion object {
    const val RENEW_AFTER_MS = 12L * 60L * 60L * 1_000L
    private val RETRY_MS = longArrayOf(15L * 60L * 1_000L, 30L * 60L * 1_000L, 60L * 60L * 1_000L)
  }
}
