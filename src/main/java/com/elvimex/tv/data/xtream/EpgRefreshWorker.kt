/*
 * Refreshes guide data in the background for the active playlist. It loads the saved
 * configuration, takes live channels from the cache or the network, and hands them to the
 * repository. When an external guide URL is waiting to be activated, it tries that candidate
 * source first. It switches the saved mode to external only if the stored configuration still
 * matches afterwards.
 */
package com.elvimex.tv.data.xtream

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.elvimex.tv.data.library.libraryProfileId

class EpgRefreshWorker(
    appContext: Context,
    workerParameters: WorkerParameters,
) : CoroutineWorker(appContext, workerParameters) {
    override suspend fun doWork(): Result {
        val store = PlaylistCredentialsStore(applicationContext)
        val configuration = store.loadConfiguration() ?: return Result.success()
        val credentials = configuration.activeCredentials()
        // Work queued for a profile other than the active credentials ends as success and does
        // nothing.
        inputData.getString(INPUT_PROFILE_ID)
            ?.takeIf { it != libraryProfileId(credentials) }
            ?.let { return Result.success() }
        val client = XtreamClient()
        val catalogCache = CatalogCacheStore(applicationContext)
        // Cached live channels avoid a network call. A network load refills the cache, and a load
        // error makes WorkManager retry.
        val channels = catalogCache.loadLive(credentials)?.value?.channels ?: when (val result = client.loadCatalog(credentials)) {
            is XtreamLoadResult.Success -> {
                catalogCache.saveLive(credentials, result.session.catalog)
                result.session.catalog.channels
            }
            is XtreamLoadResult.Error -> return Result.retry()
        }
        val repository = XtreamEpgRepository(applicationContext, client)
        try {
            val externalUrl = configuration.externalEpgUrl?.trim()?.takeIf(String::isNotBlank)
            // The candidate path runs only while activation is pending and the trimmed external
            // URL equals the last auto-attempted URL.
            if (configuration.externalEpgActivationPending && externalUrl != null &&
                externalUrl == configuration.lastAutoAttemptedExternalEpgUrl?.trim()
            ) {
                // Record the attempted URL before trying the external candidate source.
                val claimed = configuration.copy(
                    lastAutoAttemptedExternalEpgUrl = externalUrl,
                )
                store.upsertConfiguration(claimed, makeActive = false)
                val refreshed = repository.refreshForWorker(claimed.externalEpgCandidateCredentials(), channels)
                if (!refreshed) {
                    // With MAX_CANDIDATE_RETRIES = 1, a failure at runAttemptCount 0 retries once.
                    // A second failure ends as success and leaves the mode unchanged.
                    return if (runAttemptCount < MAX_CANDIDATE_RETRIES) Result.retry() else Result.success()
                }
                // Only activate the external source if the configuration was not changed meanwhile.
                val latest = store.loadConfigurations().firstOrNull { it.playlistId == claimed.playlistId }
                // A fresh reload catches edits made during the refresh, so a changed URL or a
                // cleared pending flag skips activation.
                if (latest?.externalEpgUrl?.trim() == externalUrl &&
                    latest?.externalEpgActivationPending == true &&
                    latest.lastAutoAttemptedExternalEpgUrl?.trim() == externalUrl
                ) {
                    store.upsertConfiguration(
                        claimed.copy(
                            epgSourceMode = EpgSourceMode.EXTERNAL,
                            externalEpgUrl = externalUrl,
                            externalEpgActivationPending = false,
                        ),
                        makeActive = false,
                    )
                }
                return Result.success()
            }
            // On failure the ordinary refresh asks for a retry, and no attempt cap is checked
            // here.
            return if (repository.refreshForWorker(credentials, channels)) Result.success() else Result.retry()
        } finally {
            // Runs on every exit, including the early returns above.
            repository.close()
        }
    }

    companion object {
        /**
         * Input key naming the profile that the work targets.
         */
        const val INPUT_PROFILE_ID: String = "profile_id"
        private const val MAX_CANDIDATE_RETRIES = 1
    }
}
