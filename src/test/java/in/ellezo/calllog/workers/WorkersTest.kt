/*
 * Runs the background workers against the AppTest server and database: the outbox upload, the
 * whitelist sync and reconciliation. Each test seeds outbox, whitelist or synced rows through db
 * and sets the server's answer with serve. It then enqueues the worker's unique work, waits with
 * awaitWork, and inspects the resulting rows and the requests the server recorded. Reconciliation
 * tests wait on call_outbox_sync as well as their own work, because the upload they check happens
 * there.
 */
package `in`.ellezo.calllog.workers

import android.Manifest
import android.provider.CallLog
import androidx.work.WorkInfo
import `in`.ellezo.calllog.AppTest
import `in`.ellezo.calllog.data.SyncedCallEntry
import `in`.ellezo.calllog.data.WhitelistEntry
import `in`.ellezo.calllog.outboxRow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WorkersTest : AppTest() {

    /**
     * Signs in, enqueues an immediate upload and returns that work's final WorkInfo.
     */
    private fun upload(): WorkInfo {
        signIn()
        CallSyncWorker.enqueueNow(app)
        return awaitWork("call_outbox_sync")
    }

    /**
     * Sorted by call timestamp as (status, retryCount, lastError), so assertions do not depend on
     * query order.
     */
    private fun outbox() = db { recentOutbox(10) }.sortedBy { it.callTimestamp }.map { Triple(it.status, it.retryCount, it.lastError) }

    /** Phone to type of every uploaded call, in upload order. */
    private fun uploaded() = synchronized(requests) {
        requests.filter { it.optString("action") == "sync_calls" }.flatMap { r ->
            r.getJSONArray("calls").let { a -> (0 until a.length()).map { a.getJSONObject(it).run { getString("phone") to getString("type") } } }
        }
    }

    @Test
    fun uploadAppliesEachEntrysStatus() {
        // Five results for six rows, matched by position. inserted and duplicate mark the call
        // synced (1_000, 2_000), invalid and no_lead drop the row, later keeps it, and row 6, with
        // no result, gets "server: error". Pending rows make the work retry.
        serve { _, _ -> 200 to """{"results":[{"status":"inserted"},{"status":"duplicate"},{"status":"invalid"},{"status":"no_lead"},{"status":"later"}]}""" }
        db { (1..6L).forEach { insertOutbox(outboxRow(it * 1_000, phone = "900000000$it")) } }

        val info = upload()
        assertEquals(WorkInfo.State.ENQUEUED, info.state)  // rows left pending: retry
        assertEquals(listOf("9000000001", "9000000002", "9000000003", "9000000004", "9000000005", "9000000006"), uploaded().map { it.first })
        assertEquals(listOf(1_000L, 2_000L), db { recentSynced(10) }.map { it.callTimestamp }.sorted())
        assertEquals(listOf(Triple("PENDING", 1, "server: later"), Triple("PENDING", 1, "server: error")), outbox())
    }

    @Test
    fun transientFailureRetriesAndDeadLettersAfterFiveAttempts() {
        // A 503 adds one retry to every row; the row already at 4 reaches 5 and becomes FAILED,
        // while the other stays PENDING.
        serve { _, _ -> 503 to """{"error":"maintenance"}""" }
        db {
            insertOutbox(outboxRow(1_000))
            insertOutbox(outboxRow(2_000, retryCount = 4))
        }
        assertEquals(WorkInfo.State.ENQUEUED, upload().state)
        assertEquals(listOf(Triple("PENDING", 1, "maintenance"), Triple("FAILED", 5, "maintenance")), outbox())
    }

    @Test
    fun authErrorFailsAndKeepsRowsUntouched() {
        // A 401 fails the work outright and leaves rows untouched: no retry counted and no error
        // stored.
        serve { _, _ -> 401 to """{"error":"expired"}""" }
        db { insertOutbox(outboxRow(1_000)) }
        assertEquals(WorkInfo.State.FAILED, upload().state)
        assertEquals(listOf(Triple("PENDING", 0, null)), outbox())
    }

    @Test
    fun otherRejectionMarksEveryRowForRetry() {
        // A 400 counts one retry on every row, with the error stored as "HTTP 400: " plus the
        // server message.
        serve { _, _ -> 400 to """{"error":"bad batch"}""" }
        db { insertOutbox(outboxRow(1_000)) }
        assertEquals(WorkInfo.State.ENQUEUED, upload().state)
        assertEquals(listOf(Triple("PENDING", 1, "HTTP 400: bad batch")), outbox())
    }

    @Test
    fun whitelistSyncReplacesTheWhitelistWithNormalizedServerNumbers() {
        // Numbers come back normalized to ten digits, "n/a" is dropped, and the old entry is
        // replaced, not merged.
        serve { _, _ -> 200 to """{"success":true,"numbers":["+91 98765 43210","098450 12345","n/a"]}""" }
        db { replaceWhitelist(listOf(WhitelistEntry("1111111111"))) }
        signIn()
        WhitelistSyncWorker.enqueueNow(app)
        assertEquals(WorkInfo.State.SUCCEEDED, awaitWork("whitelist_sync_now").state)
        assertEquals(listOf("9845012345", "9876543210"), db { sampleWhitelist(10) }.sorted())
    }

    @Test
    fun whitelistSyncKeepsTheOldWhitelistWhenRefused() {
        // A 403 fails the work and keeps the previous whitelist as it was.
        serve { _, _ -> 403 to """{"error":"forbidden"}""" }
        db { replaceWhitelist(listOf(WhitelistEntry("1111111111"))) }
        signIn()
        WhitelistSyncWorker.enqueueNow(app)
        assertEquals(WorkInfo.State.FAILED, awaitWork("whitelist_sync_now").state)
        assertEquals(listOf("1111111111"), db { sampleWhitelist(10) })
    }

    @Test
    fun reconciliationIngestsUnsyncedCallsAndDrainsTheOutbox() {
        serve { _, _ -> 200 to """{"results":[{"status":"inserted"}]}""" }
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
        val now = System.currentTimeMillis()
        db {
            replaceWhitelist(listOf("9876543210", "9845012345", "9900011122").map { WhitelistEntry(it) })
            // The first call is already marked synced at the same timestamp and is skipped, and
            // 70000 00000 is not on the whitelist. The 27-hour-old call falls outside the window,
            // so only the missed call uploads, as "missed".
            markSynced(SyncedCallEntry("9876543210", now - 3_600_000))
        }
        callLog().apply {
            add("+91 98765 43210", now - 3_600_000)  // already on the server
            add("+91 98450 12345", now - 1_800_000, durationSec = 0, type = CallLog.Calls.MISSED_TYPE)
            add("+91 70000 00000", now - 900_000)  // not a lead
            add("+91 99000 11122", now - 27 * 3_600_000L)  // older than the catch-up window
        }
        signIn()
        ReconciliationWorker.enqueueNow(app)
        awaitWork("call_reconciliation_now")
        awaitWork("call_outbox_sync")
        assertEquals(listOf("9845012345" to "missed"), uploaded())
        // Two synced rows: the seeded one plus the new upload.
        assertEquals(2, db { syncedTotal() })
        assertEquals(0, db { outboxTotal() })
    }

    @Test
    fun reconciliationDrainsRowsKeptFromARefusedUpload() {
        serve { _, _ -> 200 to """{"results":[{"status":"inserted"}]}""" }
        // With an empty call log, reconciliation still sends a leftover outbox row, which uploads
        // as 9876543210 "outgoing".
        db { insertOutbox(outboxRow(1_000)) }
        signIn()
        ReconciliationWorker.enqueueNow(app)
        awaitWork("call_reconciliation_now")
        awaitWork("call_outbox_sync")
        assertEquals(listOf("9876543210" to "outgoing"), uploaded())
        assertEquals(0, db { outboxTotal() })
    }
}
