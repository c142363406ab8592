package `in`.ellezo.calllog

import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Test

class CrmCallAppTest : AppTest() {

    private fun queued() = listOf("whitelist_sync_periodic", "call_reconciliation_daily", "whitelist_sync_now", "call_reconciliation_now")
        .map { name -> WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().any { !it.state.isFinished } }

    @Test
    fun startRegistersPeriodicWorkAndCatchesUpOnlyWhenSignedIn() {
        app.onCreate()
        assertEquals(listOf(true, true, false, false), queued())
        signIn()
        app.onCreate()
        assertEquals(listOf(true, true, true, true), queued())
    }
}
