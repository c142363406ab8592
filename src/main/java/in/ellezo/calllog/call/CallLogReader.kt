package `in`.ellezo.calllog.call

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.provider.CallLog
import android.util.Log

import androidx.core.content.ContextCompat

import `in`.ellezo.calllog.util.CallTypeMapper
import `in`.ellezo.calllog.util.NumberNormalizer

import kotlinx.coroutines.delay

/**
 * Reads the call log to recover the duration of the call that just ended.
 *
 * Sync model:
 *   - `readLatestCall(context, idleAt)` retries the query after each of the
 *     delays in `RETRY_DELAYS_MS` to ride out CallLog ContentProvider latency.
 *   - On each try, the freshness rule is: a record is acceptable if its
 *     `endTime` is within `[idleAt − 60_000, idleAt + 5_000]`. The upper
 *     bound tolerates clock skew; the lower bound lets rows that ended up to
 *     a minute before the idle moment still match.
 *   - If no record passes the window, the reader returns null.
 *   - If `READ_CALL_LOG` isn't granted, the reader returns null immediately.
 *
 * Column reads are guarded against provider changes that omit a projected
 * column.
 */
object CallLogReader {

    private const val TAG = "CallLogReader"

    // Delays before each of the 3 query attempts. Each attempt queries
    // CallLog.Calls CONTENT_URI ordered "date DESC" and freshness-filters against
    // the idle timestamp. Give up → return null, no stale row is fabricated.
    private val RETRY_DELAYS_MS = longArrayOf(300L, 600L, 1_200L)

    // "Latest entry" rule — pick the row whose endTime is closest to the moment
    // CALL_STATE_IDLE fired, within:
    //   * FUTURE_SKEW_MS  — row may end up to 5 s after the idle moment (clock skew).
    //   * FRESHNESS_WINDOW_MS — row may end up to 60 s before the idle moment.
    // Anything outside the window = no row acceptable yet; we retry.
    private const val FRESHNESS_WINDOW_MS = 60_000L
    private const val FUTURE_SKEW_MS = 5_000L

    // Cap how many top rows we scan on each retry — newer rows always sort first.
    private const val RECORD_LIMIT = 3

    private val PROJECTION = arrayOf(
        CallLog.Calls.NUMBER,
        CallLog.Calls.DURATION,
        CallLog.Calls.DATE,
        CallLog.Calls.TYPE,
    )

    /**
     * Poll CallLog until a fresh record lands (within the window relative
     * to [idleAtMs]) or `RETRY_DELAYS_MS` is exhausted.
     */
    suspend fun readLatestCall(context: Context, idleAtMs: Long): CallRecord? {
        // Permission is checked once; a grant or revoke during the retries is not seen.
        if (!hasPermission(context)) {
            Log.w(TAG, "READ_CALL_LOG not granted — skipping call log read")
            return null
        }
        // The delay comes before every query, including the first, so a full miss waits 300 + 600
        // + 1200 = 2100 ms plus query time before returning null.
        for (delayMs in RETRY_DELAYS_MS) {
            delay(delayMs)
            val match = queryAndPick(context, idleAtMs)
            if (match != null) return match
        }
        Log.w(TAG, "CallLog read failed after ${RETRY_DELAYS_MS.size} attempts (idleAt=$idleAtMs)")
        return null
    }

    /**
     * History variant: returns up to 500 normalized records with
     * DATE >= sinceMs, newest first. No idle-moment freshness rule.
     *
     * One-shot, no retry. Returns an empty list (never null) when
     * permission is missing or the provider query fails — callers can treat it
     * uniformly.
     */
    fun readSince(context: Context, sinceMs: Long): List<CallRecord> {
        if (!hasPermission(context)) {
            return emptyList()
        }
        return try {
            // DATE is the call's start time, so a call that started before sinceMs is excluded
            // even if it ended after it.
            context.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                PROJECTION,
                "${CallLog.Calls.DATE} >= ?",
                arrayOf(sinceMs.toString()),
                "${CallLog.Calls.DATE} DESC",
            )?.use { cursor ->
                parseAll(cursor, cap = 500)
            } ?: emptyList()
        } catch (t: Throwable) {
            Log.w(
                TAG,
                "CallLog read failed: ${t.javaClass.simpleName}: ${t.message}",
            )
            emptyList()
        }
    }

    // Single query + freshness filter; returns the row whose endTime is
    // closest to idleAtMs within the acceptable window, or null if no
    // row qualifies this pass. Caller decides whether to retry.
    private fun queryAndPick(context: Context, idleAtMs: Long): CallRecord? {
        val records = try {
            context.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                PROJECTION,
                null, null,
                "${CallLog.Calls.DATE} DESC",
            )?.use { cursor ->
                parseAll(cursor, cap = RECORD_LIMIT)
            } ?: emptyList()
        } catch (t: Throwable) {
            Log.w(
                TAG,
                "CallLog query failed: ${t.javaClass.simpleName}: ${t.message}",
            )
            // A provider exception ends only this pass; the caller's loop still runs the remaining
            // retries.
            return null
        }

        var best: CallRecord? = null
        var bestDelta = Long.MAX_VALUE
        for (r in records) {
            // DATE is the start time, so the end time is start plus duration. Example: date
            // 10_000, duration 45 s gives end 55_000; idle at 57_000 gives delta 2_000, which is
            // accepted.
            val endTimeMs = r.timestampMs + (r.durationSec * 1_000L)
            // Positive delta = row ended BEFORE the idle moment (normal case).
            // Small negative delta within skew tolerance = clock drift.
            val delta = idleAtMs - endTimeMs
            // The bounds are inclusive: delta -5_000 is kept, -5_001 is skipped.
            if (delta < -FUTURE_SKEW_MS) continue  // future row → belongs to next call
            // delta 60_000 is kept, 60_001 is skipped.
            if (delta > FRESHNESS_WINDOW_MS) continue  // stale row → from a previous call
            val absDelta = Math.abs(delta)
            // Strict < keeps the earlier row on a tie, which is the newer call because rows arrive
            // DATE DESC. bestDelta starts at Long.MAX_VALUE, so the first in-window row always
            // wins.
            if (absDelta < Math.abs(bestDelta)) {
                best = r
                bestDelta = delta
            }
        }
        return best
    }

    private fun parseAll(cursor: Cursor, cap: Int): List<CallRecord> {
        val out = ArrayList<CallRecord>(minOf(cursor.count, cap))
        val numIdx = cursor.getColumnIndex(CallLog.Calls.NUMBER)
        val durIdx = cursor.getColumnIndex(CallLog.Calls.DURATION)
        val dateIdx = cursor.getColumnIndex(CallLog.Calls.DATE)
        val typeIdx = cursor.getColumnIndex(CallLog.Calls.TYPE)
        // If any column is missing, the result is empty: readLatestCall then retries and returns
        // null, and readSince returns an empty list.
        if (numIdx < 0 || durIdx < 0 || dateIdx < 0 || typeIdx < 0) {
            Log.w(TAG, "CallLog projection missing a column; provider layout changed")
            return out
        }
        // Rows skipped below do not count toward cap, so more than cap cursor rows may be read to
        // fill the list.
        while (cursor.moveToNext() && out.size < cap) {
            val rawNumber = cursor.getString(numIdx) ?: continue
            // Rows whose number is null or does not normalize are dropped, not returned with a
            // blank phone.
            val normalized = NumberNormalizer.normalize(rawNumber) ?: continue
            val durSec = cursor.getLong(durIdx)
            val dateMs = cursor.getLong(dateIdx)
            val typeCode = cursor.getInt(typeIdx)
            // Rows without a positive date are dropped because end time and freshness are computed
            // from it.
            if (dateMs <= 0L) continue
            out.add(
                CallRecord(
                    number = rawNumber,
                    normalizedPhone = normalized,
                    durationSec = durSec,
                    timestampMs = dateMs,
                    callType = CallTypeMapper.map(typeCode),
                )
            )
        }
        return out
    }

    private fun hasPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(
            context, Manifest.permission.READ_CALL_LOG,
        ) == PackageManager.PERMISSION_GRANTED
}
