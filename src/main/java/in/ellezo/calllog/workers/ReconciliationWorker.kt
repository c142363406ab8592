package `in`.ellezo.calllog.workers

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import `in`.ellezo.calllog.call.CallLogReader
import `in`.ellezo.calllog.call.CallProcessor
import `in`.ellezo.calllog.data.CrmDatabase
import `in`.ellezo.calllog.net.SecurePrefs
import java.util.concurrent.TimeUnit

/**
 * Daily catch-up: call-log rows of the last 26 hours (so runs overlap) that are not in
 * synced_calls go through CallProcessor; pending outbox rows are then drained.
 */
class ReconciliationWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    companion object {
        private const val TAG = "ReconciliationWorker"
        private const val DAILY_NAME = "call_reconciliation_daily"
        private const val UNIQUE_NAME = "call_reconciliation_now"
        private val LOOKBACK_MS = TimeUnit.HOURS.toMillis(26)

        fun scheduleDaily(context: Context) {
            val request = PeriodicWorkRequest.Builder(ReconciliationWorker::class.java, 1, TimeUnit.DAYS).build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                DAILY_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }

        fun enqueueNow(context: Context) {
            val request = OneTimeWorkRequest.Builder(ReconciliationWorker::class.java).build()
            WorkManager.getInstance(context).enqueueUniqueWork(UNIQUE_NAME, ExistingWorkPolicy.REPLACE, request)
        }
    }

    override suspend fun doWork(): Result {
        if (!SecurePrefs(applicationContext).isLoggedIn) return Result.success()

        val dao = CrmDatabase.get(applicationContext).dao()
        val records = CallLogReader.readSince(applicationContext, System.currentTimeMillis() - LOOKBACK_MS)
        var ingested = 0
        for (record in records) {
            if (dao.isSynced(record.normalizedPhone, record.timestampMs) > 0) continue
            if (CallProcessor.ingest(applicationContext, record) == CallProcessor.Outcome.QUEUED) ingested++
        }
        Log.i(TAG, "Reconciled ${records.size} call-log rows, $ingested newly queued")

        if (dao.pendingCount() > 0) CallSyncWorker.enqueueNow(applicationContext)
        return Result.success()
    }
}
