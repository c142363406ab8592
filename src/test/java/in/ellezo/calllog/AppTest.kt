package `in`.ellezo.calllog

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.provider.CallLog
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.trackers.Trackers
import `in`.ellezo.calllog.data.CallOutboxEntry
import `in`.ellezo.calllog.data.CrmDao
import `in`.ellezo.calllog.data.CrmDatabase
import `in`.ellezo.calllog.net.SecurePrefs
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Robolectric base: the app as the manifest starts it, a MockWebServer, and the app's singletons reset after each test. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected val server = MockWebServer()
    protected val requests = mutableListOf<JSONObject>()

    /** Cancels the start-up work: the app's periodic jobs run at once, and would race with a test signing in. */
    @Before
    open fun settleStartUpWork() {
        WorkManager.getInstance(app).cancelAllWork().result.get()
    }

    /**
     * Robolectric's default network lacks NET_CAPABILITY_VALIDATED, which WorkManager's network
     * constraint needs: mark it validated and tell the network tracker.
     */
    @Before
    fun validateNetwork() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
    }

    /** Robolectric keeps statics between tests: drop the singletons bound to this test's Application. */
    @After
    fun resetSingletons() {
        WorkManager.getInstance(app).cancelAllWork()
        server.shutdown()
        CrmDatabase.get(app).close()
        for ((type, name) in listOf(
            CrmDatabase::class.java to "instance",
            WorkManagerImpl::class.java to "sDefaultInstance",
            WorkManagerImpl::class.java to "sDelegatedInstance",
            Trackers::class.java to "sInstance",
        )) {
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }

    /** Answers each API request with [handler]'s (code, body); the request bodies land in [requests]. */
    protected fun serve(handler: (path: String, body: JSONObject) -> Pair<Int, String>) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val body = JSONObject(request.body.readUtf8().ifEmpty { "{}" })
                synchronized(requests) { requests.add(body) }
                val (code, text) = handler(request.path ?: "", body)
                return MockResponse().setResponseCode(code).setBody(text)
            }
        }
    }

    protected fun signIn(token: String = "tok-1234") {
        SecurePrefs(app).apply { baseUrl = server.url("/").toString(); this.token = token }
    }

    protected fun <T> db(block: suspend CrmDao.() -> T): T = runBlocking { CrmDatabase.get(app).dao().block() }

    protected fun waitFor(what: String, condition: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Waits until the unique work [name] has finished or has been sent back for a retry. */
    protected fun awaitWork(name: String): WorkInfo {
        var last: WorkInfo? = null
        waitFor("work $name") {
            val infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()
            last = infos.lastOrNull()
            infos.isNotEmpty() && infos.all { it.state.isFinished || (it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > 0) }
        }
        return last!!
    }

    protected fun callLog(): FakeCallLog = Robolectric.setupContentProvider(FakeCallLog::class.java, CallLog.AUTHORITY)

    /** The device call log: an in-memory table that answers the app's queries. */
    class FakeCallLog : ContentProvider() {
        private val table = SQLiteDatabase.create(null).apply {
            execSQL("CREATE TABLE calls (number TEXT, duration INTEGER, date INTEGER, type INTEGER)")
        }

        fun add(number: String, dateMs: Long, durationSec: Long = 0, type: Int = CallLog.Calls.OUTGOING_TYPE) {
            table.insert("calls", null, ContentValues().apply {
                put(CallLog.Calls.NUMBER, number); put(CallLog.Calls.DATE, dateMs)
                put(CallLog.Calls.DURATION, durationSec); put(CallLog.Calls.TYPE, type)
            })
        }

        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?) =
            table.query("calls", projection, selection, args, null, null, sortOrder)
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}

fun outboxRow(timestampMs: Long, phone: String = "9876543210", status: String = "PENDING", retryCount: Int = 0) =
    CallOutboxEntry(
        normalizedPhone = phone, durationSec = 30, callTimestamp = timestampMs, callType = "outgoing",
        status = status, retryCount = retryCount,
    )
