package `in`.ellezo.calllog.workers

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import `in`.ellezo.calllog.data.CrmDao
import `in`.ellezo.calllog.data.CrmDatabase
import `in`.ellezo.calllog.data.SyncedCallEntry
import `in`.ellezo.calllog.net.ApiClient
import `in`.ellezo.calllog.net.SecurePrefs
import java.util.concurrent.TimeUnit

/**
 * Drains the Room outbox by uploading a batch of PENDING rows (up to
 * [BATCH_LIMIT]) in one request and reading back the per-entry result
 * statuses.
 *
 *   - Whole-batch failures (network errors, 5xx, 429) → markRetry() on
 *     every row + Result.retry(). WorkManager re-runs us with exponential
 *     backoff.
 *   - Auth errors / HTTP 402 → wait for user re-login / subscription
 *     action, don't burn retries.
 *   - Other rejections → markRetry() on every row.
 *   - Accepted with per-entry status → apply to Room row by status:
 *       * "inserted" / "duplicate" → markSynced() then delete outbox row.
 *       * "invalid" / "no_lead" → delete outbox row (terminal).
 *       * anything else (defensive) → markRetry() on that one row.
 *   - Nothing left pending → Result.success().
 *   - Some rows still pending → Result.retry().
 */
class CallSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    companion object {
        private const val TAG = "CallSyncWorker"
        private const val UNIQUE_NAME = "call_outbox_sync"
        private const val BATCH_LIMIT = 50

        /** Trigger a sync run now. Uses unique work, so a new request is
         *  appended to any run already queued instead of running in parallel. */
        fun enqueueNow(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val request = OneTimeWorkRequest.Builder(CallSyncWorker::class.java)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE_NAME,
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                request
            )
        }
    }

    override suspend fun doWork(): Result {
        val prefs = SecurePrefs(applicationContext)
        val token = prefs.token
        val baseUrl = prefs.baseUrl
        if (token.isEmpty() || baseUrl.isEmpty()) {
            // Not logged in — nothing to do, but don't tie up retry budget.
            return Result.success()
        }

        val dao = CrmDatabase.get(applicationContext).dao()

        // Rows with fewer than MAX_ATTEMPTS attempts are eligible.
        val batch = dao.pendingOutbox(CrmDao.MAX_ATTEMPTS, BATCH_LIMIT)
        if (batch.isEmpty()) return Result.success()

        // Payloads keep batch order; the per-entry results below are matched back to rows by this
        // position.
        val payloads = batch.map { row ->
            ApiClient.CallPayload(
                row.normalizedPhone,
                row.durationSec,
                row.callType,
                row.callTimestamp
            )
        }

        val res = try {
            ApiClient(baseUrl, token).postCalls(payloads)
        } catch (ex: Throwable) {
            // Unexpected exception during upload; treat as transient.
            Log.e(TAG, "Batch upload threw: ${ex.message}")
            // Falls back to the class name so a message-less exception still leaves a readable
            // error.
            for (row in batch) dao.markRetry(row.id, ex.message ?: ex.javaClass.simpleName)
            return Result.retry()
        }

        // Checked before the auth and acceptance branches, so a 5xx or 429 always counts as
        // transient.
        if (res.isNetworkError || res.code >= 500 || res.code == 429) {
            Log.w(TAG, "Transient failure HTTP ${res.code} — scheduling retry")
            for (row in batch) dao.markRetry(row.id, res.error)
            return Result.retry()
        }

        if (res.isAuthError || res.code == 402) {
            // User needs to log in / renew subscription. Keep all rows so the
            // queue drains as soon as they take action.
            Log.e(TAG, "Sync blocked (HTTP ${res.code}) — rows kept PENDING")
            // No markRetry here, so attempt counts are untouched; this work ends and a later
            // enqueueNow must start draining again.
            return Result.failure()
        }

        if (!res.isAccepted) {
            // Server rejected the payload outright; mark every row for retry.
            Log.w(TAG, "Server rejected batch: HTTP ${res.code} ${res.error}")
            for (row in batch) dao.markRetry(row.id, "HTTP ${res.code}: ${res.error}")
            // Retry only while rows remain pending; otherwise finish.
            return if (dao.pendingCount() > 0) Result.retry() else Result.success()
        }

        // Per-entry statuses:
        //   inserted   → record in synced_calls (loop guard) + drop outbox
        //   duplicate  → same as inserted (server already had it)
        //   invalid    → drop outbox (server can't ever accept this row)
        //   no_lead    → drop outbox (terminal)
        //
        // Results are matched to outbox rows by position.
        for ((index, row) in batch.withIndex()) {
            // A results list shorter than the batch maps the missing rows to "error", so they fall
            // through to markRetry rather than being dropped.
            val status = res.results.getOrNull(index) ?: "error"
            try {
                when (status) {
                    "inserted", "duplicate" -> {
                        // Recorded before the outbox delete, so if the delete throws, the call is
                        // already in synced_calls while its row stays pending.
                        dao.markSynced(
                            SyncedCallEntry(
                                normalizedPhone = row.normalizedPhone,
                                callTimestamp = row.callTimestamp
                            )
                        )
                        dao.deleteOutbox(row.id)
                    }
                    "invalid", "no_lead" -> {
                        dao.deleteOutbox(row.id)
                    }
                    else -> {
                        // Defensive — unknown status string; route the row to retry.
                        dao.markRetry(row.id, "server: $status")
                    }
                }
            } catch (ex: Throwable) {
                // A failure on one row is logged and skipped so the remaining rows still get
                // applied; that row keeps its previous state.
                Log.w(TAG, "Row ${row.id} apply failed: ${ex.message}")
            }
        }

        Log.i(TAG, "Batch of ${batch.size} applied (HTTP 200)")

        return if (dao.pendingCount() > 0) Result.retry() else Result.success()
    }
}
