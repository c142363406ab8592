package `in`.ellezo.calllog.call

import android.content.Context
import android.util.Log

import `in`.ellezo.calllog.data.CallOutboxEntry
import `in`.ellezo.calllog.data.CrmDatabase
import `in`.ellezo.calllog.util.DedupCache
import `in`.ellezo.calllog.util.NumberNormalizer
import `in`.ellezo.calllog.workers.CallSyncWorker

/**
 * Decides whether a finished call should hit the Outbox. Three gates, in order:
 *
 *   1. 60s dedup: if the same number was seen within the dedup cache window, drop.
 *   2. Whitelist: the number must be present in the CRM whitelist. Calls to
 *      non-CRM numbers are silently ignored.
 *   3. Unique guard at the DB layer: an insert returning -1 is treated as a
 *      duplicate.
 *
 * On accept, we enqueue a CallSyncWorker via WorkManager and return.
 */
object CallProcessor {

    private const val TAG = "CallProcessor"

    enum class Outcome { QUEUED, DUPLICATE, NOT_WHITELISTED, DB_ERROR }

    suspend fun ingest(context: Context, record: CallRecord): Outcome {
        // The number is marked as seen before the whitelist and insert gates, so a record rejected
        // later still suppresses the same number within the window.
        if (!DedupCache.tryMarkFresh(record.normalizedPhone, record.timestampMs)) {
            Log.i(TAG, "Duplicate suppressed (60s cache): ${record.normalizedPhone}")
            return Outcome.DUPLICATE
        }

        val dao = CrmDatabase.get(context).dao()
        // Malformed input never reaches the whitelist query.
        if (!NumberNormalizer.isMatchable(record.normalizedPhone)) {
            Log.i(TAG, "Not in CRM whitelist, ignored: ${record.normalizedPhone}")
            return Outcome.NOT_WHITELISTED
        }
        if (dao.isWhitelisted(record.normalizedPhone) == 0) {
            Log.i(TAG, "Not in CRM whitelist, ignored: ${record.normalizedPhone}")
            return Outcome.NOT_WHITELISTED
        }

        val id = try {
            dao.insertOutbox(
                CallOutboxEntry(
                    normalizedPhone = record.normalizedPhone,
                    durationSec = record.durationSec,
                    callTimestamp = record.timestampMs,
                    callType = record.callType,
                )
            )
        } catch (e: Exception) {
            Log.e(TAG, "Outbox insert failed: ${e.message}")
            return Outcome.DB_ERROR
        }
        // An id of -1 from the insert is reported as DUPLICATE, not DB_ERROR.
        if (id == -1L) {
            Log.i(TAG, "Outbox unique guard hit: ${record.normalizedPhone}@${record.timestampMs}")
            return Outcome.DUPLICATE
        }

        // The sync worker is enqueued only after a new outbox row was actually inserted.
        CallSyncWorker.enqueueNow(context)
        return Outcome.QUEUED
    }
}
