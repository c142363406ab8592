package `in`.ellezo.calllog.call

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.provider.CallLog
import android.telephony.TelephonyManager
import androidx.work.WorkManager
import `in`.ellezo.calllog.AppTest
import `in`.ellezo.calllog.call.CallProcessor.Outcome
import `in`.ellezo.calllog.data.WhitelistEntry
import `in`.ellezo.calllog.workers.CallIngestWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class CallCaptureTest : AppTest() {

    @Before
    fun whitelist() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
        db { replaceWhitelist(listOf("9876543210", "9845012345", "9900011122").map { WhitelistEntry(it) }) }
    }

    @Test
    fun hangUpQueuesTheLatestCallAndUploadsIt() {
        serve { _, _ -> 200 to """{"results":[{"status":"inserted"}]}""" }
        signIn()
        callLog().add("+91 98765 43210", System.currentTimeMillis() - 20_000, durationSec = 15)

        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE))
        shadowOf(Looper.getMainLooper()).idle()
        val start = shadowOf(app).nextStartedService
        assertEquals(CallTrackingForegroundService::class.java.name, start.component!!.className)
        val service = Robolectric.buildService(CallTrackingForegroundService::class.java, start).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)

        awaitWork("call_outbox_sync")
        val call = requests.single { it.optString("action") == "sync_calls" }.getJSONArray("calls").getJSONObject(0)
        assertEquals("9876543210", call.getString("phone"))
        assertEquals(15, call.getLong("duration"))
        assertEquals("outgoing", call.getString("type"))
        assertEquals(1, db { syncedTotal() })
        assertEquals(0, db { outboxTotal() })
        waitFor("the service to stop") { shadowOf(service).stopSelfId == 1 }
    }

    @Test
    fun workerFallbackQueuesTheCallThatEndedAtTheIdleMoment() {
        val idleAt = System.currentTimeMillis()
        callLog().add("098450 12345", idleAt - 40_000, durationSec = 38, type = CallLog.Calls.INCOMING_TYPE)
        CallIngestWorker.enqueueNow(app, idleAt)
        awaitWork("call_ingest")
        val row = db { recentOutbox(5) }.single()
        assertEquals("9845012345" to "incoming", row.normalizedPhone to row.callType)
        assertEquals(idleAt - 40_000, row.callTimestamp)
    }

    @Test
    fun readerWindowIsInclusiveAndPicksTheClosestRow() = runBlocking {
        val log = callLog()
        val idle = 1_700_000_000_000L
        suspend fun pick() = CallLogReader.readLatestCall(app, idle)?.normalizedPhone
        log.add("9000000001", idle + 5_001)  // ended 5 001 ms after the idle moment
        log.add("9000000002", idle - 60_001)  // ended 60 001 ms before it
        assertNull(pick())
        log.add("9000000003", idle - 90_000, durationSec = 30)  // ended 60 000 ms before it
        assertEquals("9000000003", pick())
        log.add("9000000004", idle + 5_000)
        assertEquals("9000000004", pick())
        log.add("9000000005", idle - 5_000)  // as close as ...04, but the older call
        assertEquals("9000000004", pick())
        log.add("9000000006", idle - 1_000)
        assertEquals("9000000006", pick())
    }

    @Test
    fun processorGatesRunInOrder() = runBlocking {
        val t = 1_600_000_000_000L
        fun record(phone: String, timestampMs: Long) = CallRecord(phone, phone, 10, timestampMs, "outgoing")
        fun syncRuns() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("call_outbox_sync").get().size

        assertEquals(Outcome.QUEUED, CallProcessor.ingest(app, record("9900011122", t)))
        assertEquals(1, syncRuns())
        assertEquals(Outcome.DUPLICATE, CallProcessor.ingest(app, record("9900011122", t + 59_999)))
        assertEquals(Outcome.NOT_WHITELISTED, CallProcessor.ingest(app, record("99000", t)))
        assertEquals(Outcome.NOT_WHITELISTED, CallProcessor.ingest(app, record("9123456789", t)))
        assertEquals(Outcome.QUEUED, CallProcessor.ingest(app, record("9900011122", t + 120_000)))
        assertEquals(2, syncRuns())
        // Out of the dedup window again, but already in the outbox: the unique guard.
        assertEquals(Outcome.DUPLICATE, CallProcessor.ingest(app, record("9900011122", t)))
        assertEquals(2, syncRuns())
        assertEquals(2, db { outboxTotal() })
    }
}
