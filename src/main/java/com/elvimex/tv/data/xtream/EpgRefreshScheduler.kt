/*
 * Schedules a repeating background EPG refresh for one library profile through WorkManager, and
 * cancels that refresh work by tag. schedule first drops any pending launch-time job. It then
 * enqueues a unique periodic job, so calling schedule again updates the existing job rather than
 * adding a second one.
 */
package com.elvimex.tv.data.xtream

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.elvimex.tv.data.library.libraryProfileId
import java.util.concurrent.TimeUnit

object EpgRefreshScheduler {
    private const val PERIODIC_WORK_NAME = "macaw_epg_daily_refresh"
    private const val LAUNCH_WORK_NAME = "macaw_epg_launch_refresh"
    private const val EPG_WORK_TAG = "macaw_epg_refresh"
    private const val REFRESH_INTERVAL_HOURS = 24L
    private const val REFRESH_FLEX_HOURS = 2L
    /**
     * Under the exponential policy, retries start after 15 minutes and double each time (15, 30,
     * 60), up to WorkManager's maximum backoff.
     */
    private const val RETRY_DELAY_MINUTES = 15L

    fun schedule(context: Context, credentials: XtreamCredentials) {
        val workManager = WorkManager.getInstance(context.applicationContext)
        // The profile id derived from the credentials is the only input handed to the worker.
        val input = Data.Builder()
            .putString(EpgRefreshWorker.INPUT_PROFILE_ID, libraryProfileId(credentials))
            .build()
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // Any pending launch-time refresh is dropped; only the periodic refresh is scheduled here.
        workManager.cancelUniqueWork(LAUNCH_WORK_NAME)

        // With a 24-hour interval and a 2-hour flex, each run may start between hour 22 and hour
        // 24 of its period.
        val periodicRequest = PeriodicWorkRequestBuilder<EpgRefreshWorker>(
            REFRESH_INTERVAL_HOURS,
            TimeUnit.HOURS,
            REFRESH_FLEX_HOURS,
            TimeUnit.HOURS,
        )
            .setInitialDelay(REFRESH_INTERVAL_HOURS, TimeUnit.HOURS)
            .setInputData(input)
            .setConstraints(constraints)
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                RETRY_DELAY_MINUTES,
                TimeUnit.MINUTES,
            )
            .addTag(EPG_WORK_TAG)
            .build()
        workManager.enqueueUniquePeriodicWork(
            PERIODIC_WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            periodicRequest,
        )
    }

    fun cancel(context: Context) {
        val workManager = WorkManager.getInstance(context.applicationContext)
        // Cancels every request that carries the EPG tag, including the periodic one built in
        // schedule.
        workManager.cancelAllWorkByTag(EPG_WORK_TAG)
    }
}
