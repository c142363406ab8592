package `in`.ellezo.calllog.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import `in`.ellezo.calllog.call.CallLogReader
import `in`.ellezo.calllog.call.CallProcessor
import `in`.ellezo.calllog.call.CallStateReceiver

/** Fallback for CallTrackingForegroundService: reads the call that ended at the idle moment. */
class CallIngestWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    companion object {
        private const val UNIQUE_NAME = "call_ingest"

        fun enqueueNow(context: Context, idleAtMs: Long) {
            val request = OneTimeWorkRequest.Builder(CallIngestWorker::class.java)
                .setInputData(Data.Builder().putLong(CallStateReceiver.EXTRA_IDLE_AT, idleAtMs).build())
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE_NAME,
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                request
            )
        }
    }

    override suspend fun doWork(): Result {
        val idleAtMs = inputData.getLong(CallStateReceiver.EXTRA_IDLE_AT, System.currentTimeMillis())
        CallLogReader.readLatestCall(applicationContext, idleAtMs)?.let { CallProcessor.ingest(applicationContext, it) }
        return Result.success()
    }
}
