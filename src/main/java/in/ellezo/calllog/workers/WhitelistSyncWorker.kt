package `in`.ellezo.calllog.workers

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import `in`.ellezo.calllog.data.CrmDatabase
import `in`.ellezo.calllog.data.WhitelistEntry
import `in`.ellezo.calllog.net.ApiClient
import `in`.ellezo.calllog.net.SecurePrefs
import `in`.ellezo.calllog.util.NumberNormalizer
import java.util.concurrent.TimeUnit

/**
 * Replaces the local whitelist with the CRM's lead numbers, normalized. A failed fetch keeps the
 * old whitelist: network errors and 5xx retry, an auth error or other rejection fails.
 */
class WhitelistSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    companion object {
        private const val TAG = "WhitelistSyncWorker"
        private const val PERIODIC_NAME = "whitelist_sync_periodic"
        private const val UNIQUE_NAME = "whitelist_sync_now"
        private const val PERIOD_HOURS = 6L

        private fun networkConstraints() = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        fun schedulePeriodic(context: Context) {
            val request = PeriodicWorkRequest.Builder(WhitelistSyncWorker::class.java, PERIOD_HOURS, TimeUnit.HOURS)
                .setConstraints(networkConstraints())
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }

        fun enqueueNow(context: Context) {
            val request = OneTimeWorkRequest.Builder(WhitelistSyncWorker::class.java)
                .setConstraints(networkConstraints())
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(UNIQUE_NAME, ExistingWorkPolicy.REPLACE, request)
        }
    }

    override suspend fun doWork(): Result {
        val prefs = SecurePrefs(applicationContext)
        if (!prefs.isLoggedIn) return Result.success()

        val res = ApiClient(prefs.baseUrl, prefs.token).fetchWhitelist()
        if (res.isNetworkError || res.code >= 500) {
            Log.w(TAG, "Whitelist fetch failed (HTTP ${res.code}) — will retry")
            return Result.retry()
        }
        if (!res.isSuccessful) {
            Log.e(TAG, "Whitelist fetch refused (HTTP ${res.code}) — old whitelist kept")
            return Result.failure()
        }

        val entries = res.numbers.mapNotNull(NumberNormalizer::normalize).distinct().map { WhitelistEntry(it) }
        CrmDatabase.get(applicationContext).dao().replaceWhitelist(entries)
        Log.i(TAG, "Whitelist replaced: ${entries.size} numbers")
        return Result.success()
    }
}
