/*
 * Drives MainActivity under Robolectric against the AppTest server. It covers sign-in, the CRM
 * WebView session bridge, link routing, the overflow menu, diagnostics and the permission request
 * chain. Each test builds the activity through launch(), which sets the controller that the
 * activity, web and related getters read, so launch must come before any of them. Tests that need
 * a stored session call signIn() before launch, so the activity opens already signed in. Server
 * answers come from serve lambdas that map a request path and JSON body to a status and response
 * body. Background work is checked by WorkManager unique-work name.
 */
package `in`.ellezo.calllog.ui

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkManager
import `in`.ellezo.calllog.AppTest
import `in`.ellezo.calllog.R
import `in`.ellezo.calllog.data.SyncedCallEntry
import `in`.ellezo.calllog.data.WhitelistEntry
import `in`.ellezo.calllog.net.SecurePrefs
import `in`.ellezo.calllog.outboxRow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

class MainActivityTest : AppTest() {

    /**
     * Set only by launch(); being lateinit, every getter below throws if a test reads it before
     * launching.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val web get() = activity.findViewById<WebView>(R.id.webView)!!
    /**
     * Server root with the trailing slash removed, so appending "/public/..." gives exactly one
     * slash between parts.
     */
    private val base get() = server.url("/").toString().trimEnd('/')
    /**
     * The web session URL the WebView is expected to load once signed in, built from base plus
     * /public and the token tok-1234.
     */
    private val bridge get() = "$base/public/api/mobile.php?action=web_session&token=tok-1234&to=dashboard"

    private fun launch(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Clearing this also means a later started() returns null unless the step under test
        // itself starts an activity.
        shadowOf(activity).clearNextStartedActivities()  // the permission request, if any
        return activity
    }

    /**
     * Login validation and the network call both run from this click, so callers either assert
     * straight after it or waitFor the async outcome.
     */
    private fun submit(email: String, password: String, url: String) {
        activity.findViewById<EditText>(R.id.etEmail)!!.setText(email)
        activity.findViewById<EditText>(R.id.etPassword)!!.setText(password)
        activity.findViewById<EditText>(R.id.etBaseUrl)!!.setText(url)
        activity.btnLogin.performClick()
    }

    private fun overlayShown() = activity.findViewById<View>(R.id.loginOverlay)!!.visibility == View.VISIBLE

    /**
     * Opens the overflow popup, then calls its item listener directly with the chosen item,
     * because the shadow popup is never clicked through the view tree.
     */
    private fun pick(item: Int) {
        activity.findViewById<View>(R.id.btnOverflow)!!.performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(item))
    }

    private fun started(): Intent? = shadowOf(activity).nextStartedActivity

    /**
     * Idling the main looper runs work the button handler posted before the caller asserts on it.
     */
    private fun click(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * True once any WorkInfo exists for that unique name; get() blocks until WorkManager answers.
     */
    private fun queued(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().isNotEmpty()

    @Test
    fun signInFallsBackToPublicStoresSessionAndOpensCrm() {
        // Paths outside /public/ get 404, so sign-in only succeeds after the app retries under
        // /public, which the stored baseUrl below confirms. The login action returns a token, and
        // every other action returns an empty whitelist.
        serve { path, body ->
            when {
                !path.startsWith("/public/") -> 404 to ""
                body.optString("action") == "login" -> 200 to """{"token":"tok-1234","name":"Asha","user_id":7}"""
                else -> 200 to """{"success":true,"numbers":[]}"""
            }
        }
        launch()
        submit("asha@crm.test", "secret", server.url("/").toString())
        // Polls because sign-in finishes off the main thread.
        waitFor("sign-in") { SecurePrefs(app).isLoggedIn }

        val prefs = SecurePrefs(app)
        assertEquals("$base/public", prefs.baseUrl)
        assertEquals("Asha", prefs.userName)
        assertEquals("7", prefs.userId)
        assertFalse(overlayShown())
        // On success the overlay hides, the bridge loads, only READ_CALL_LOG is requested first,
        // the login_ok toast shows, and both immediate sync works are queued.
        assertEquals(bridge, shadowOf(web).lastLoadedUrl)
        assertEquals(Manifest.permission.READ_CALL_LOG, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertEquals(activity.getString(R.string.login_ok), ShadowToast.getTextOfLatestToast())
        assertTrue(queued("whitelist_sync_now") && queued("call_reconciliation_now"))
    }

    @Test
    fun signInFormChecksFieldsAndUrlAndShowsTheServersRefusal() {
        // Every request is refused with 401, so only the last submit reaches the server's refusal
        // path.
        serve { _, _ -> 401 to """{"error":"Invalid email or password"}""" }
        launch()
        // An empty password is caught locally with the err_fill_all toast.
        submit("asha@crm.test", "", base)
        assertEquals(activity.getString(R.string.err_fill_all), ShadowToast.getTextOfLatestToast())
        // A non-http scheme puts err_invalid_url on the URL field instead of a toast.
        submit("asha@crm.test", "secret", "ftp://crm.test")
        assertEquals(activity.getString(R.string.err_invalid_url, "ftp://crm.test"),
            activity.findViewById<EditText>(R.id.etBaseUrl)!!.error.toString())
        // Zero requests proves that neither local rejection touched the network.
        assertEquals(0, server.requestCount)

        submit("asha@crm.test", "wrong", base)
        // The toast shows the server's error text verbatim.
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "Invalid email or password" }
        assertFalse(SecurePrefs(app).isLoggedIn)
        assertTrue(overlayShown())
        // After a refusal the overlay stays up and the button is enabled again, so the user can
        // retry.
        assertTrue(activity.btnLogin.isEnabled)
    }

    @Test
    fun crmBridgeFallsBackToBaseUrlAndCrmSignOutSignsTheAppOut() {
        signIn()
        launch()
        val client = shadowOf(web).webViewClient
        assertEquals(bridge, shadowOf(web).lastLoadedUrl)
        // When the bridge URL itself finishes loading, the activity falls back to loading base.
        client.onPageFinished(web, bridge)  // the bridge did not redirect
        assertEquals(base, shadowOf(web).lastLoadedUrl)
        // Reaching the login page before any CRM page has finished does not sign the app out.
        client.onPageFinished(web, "$base/public/auth/login")  // the CRM's own login page, no session yet
        assertTrue(SecurePrefs(app).isLoggedIn)

        // Once a CRM page has finished, landing on auth/login means the CRM session ended: the app
        // signs out, shows the overlay and blanks the WebView.
        client.onPageFinished(web, "$base/public/dashboard")
        client.onPageFinished(web, "$base/public/auth/login")
        assertFalse(SecurePrefs(app).isLoggedIn)
        assertTrue(overlayShown())
        assertEquals("about:blank", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun backStepsThroughTheCrmAndLogoutLinkSignsOut() {
        signIn()
        launch()
        // Recorded as the landing page, which later decides what Back does there.
        web.loadUrl("$base/public/dashboard")  // where the bridge redirected
        shadowOf(web).webViewClient.onPageFinished(web, "$base/public/dashboard")
        web.loadUrl("$base/public/leads")
        // With WebView history, Back steps back exactly once.
        shadowOf(web).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        web.loadUrl("$base/public/leads")
        // Without history on a page other than the landing page, Back reloads the bridge.
        shadowOf(web).setCanGoBack(false)
        activity.onBackPressed()
        assertEquals(bridge, shadowOf(web).lastLoadedUrl)
        web.loadUrl("$base/public/dashboard")
        activity.onBackPressed()  // no history on the bridge's landing page: Back leaves the CRM
        // The URL stays on the dashboard and the activity finishes instead.
        assertEquals("$base/public/dashboard", shadowOf(web).lastLoadedUrl)
        assertTrue(activity.isFinishing)

        // The logout link is intercepted (true) and signs the app out without loading.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "$base/public/auth/logout"))
        assertFalse(SecurePrefs(app).isLoggedIn)
        assertTrue(overlayShown())
    }

    @Test
    fun externalLinksOpenTheirApps() {
        signIn()
        launch()
        val client = shadowOf(web).webViewClient
        // Asserts the URL is handled by the app rather than loaded, and returns the intent it
        // started.
        fun open(url: String): Intent {
            assertTrue(url, client.shouldOverrideUrlLoading(web, url))
            return started()!!
        }
        // tel opens the dialer; mailto drops its query; sms is rewritten to smsto without its
        // body; smsto passes through; wa.me links get a fixed package; geo keeps its full query.
        open("tel:+919876543210").let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:+919876543210", it.dataString) }
        open("mailto:lead@crm.test?subject=Hi").let { assertEquals(Intent.ACTION_SENDTO, it.action); assertEquals("mailto:lead@crm.test", it.dataString) }
        open("sms:+919876543210?body=Hi").let { assertEquals(Intent.ACTION_SENDTO, it.action); assertEquals("smsto:+919876543210", it.dataString) }
        open("smsto:+919876543210").let { assertEquals("smsto:+919876543210", it.dataString) }
        open("https://wa.me/919876543210").let { assertEquals("com.whatsapp", it.`package`); assertEquals(Intent.ACTION_VIEW, it.action) }
        open("geo:0,0?q=office").let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("geo:0,0?q=office", it.dataString) }

        assertTrue(client.shouldOverrideUrlLoading(web, "intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fcrm.test%2Fhelp;end"))
        assertEquals("https://crm.test/help", shadowOf(web).lastLoadedUrl)
        // The CRM's own pages are not overridden, and nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(web, "$base/public/leads"))
        assertNull(started())

        // window.open / target=_blank: the page's new window hands its URL to the same handler;
        // a web page loads in the CRM's WebView.
        fun openWindow(url: String) {
            // Mirrors the framework: a WebViewTransport inside a Message; onCreateWindow must
            // return true and put a WebView in the transport, whose client then gets the URL
            // through the WebResourceRequest overload.
            val transport = web.WebViewTransport()
            val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
            assertTrue(shadowOf(web).webChromeClient.onCreateWindow(web, false, true, message))
            shadowOf(transport.webView).webViewClient.shouldOverrideUrlLoading(transport.webView, request(url))
        }
        openWindow("mailto:lead@crm.test")
        assertEquals("mailto:lead@crm.test", started()!!.dataString)
        // A web URL from a new window loads in the main WebView, not a separate one.
        openWindow("$base/public/leads/7")
        assertEquals("$base/public/leads/7", shadowOf(web).lastLoadedUrl)
    }

    /**
     * A fixed main-frame GET with a gesture, so only the URL differs between calls.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun overflowMenuRefreshesSyncsOpensBatterySettingsAndHidesOnceAllIsSet() {
        signIn()
        launch()
        // Refresh reloads the bridge, not the page currently shown.
        web.loadUrl("$base/public/leads")
        pick(R.id.action_refresh)
        assertEquals(bridge, shadowOf(web).lastLoadedUrl)
        // Sync now queues the same two immediate works that sign-in does.
        pick(R.id.action_sync_now)
        assertEquals(activity.getString(R.string.sync_queued), ShadowToast.getTextOfLatestToast())
        assertTrue(queued("whitelist_sync_now") && queued("call_reconciliation_now"))
        pick(R.id.action_battery)
        // This item opens the general battery optimization list, unlike the per-package request at
        // the end of the permission chain.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, started()!!.action)

        val overflow = activity.findViewById<View>(R.id.btnOverflow)!!
        assertEquals(View.VISIBLE, overflow.visibility)
        // Once both permissions and the battery exemption are in place, the overflow button is
        // hidden; pause/resume makes the activity check again.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        controller.pause().resume()
        assertEquals(View.GONE, overflow.visibility)
    }

    @Test
    fun diagnosticsShowsTheReportRechecksTheServerAndCopies() {
        // Two whitelist numbers, which the probe reports as the whitelist size.
        serve { _, _ -> 200 to """{"success":true,"numbers":["+91 98765 43210","+91 90000 22233"]}""" }
        signIn()
        launch()
        pick(R.id.action_diagnostics)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Reaches the report TextView through custom > ScrollView > TextView, so this layout must
        // not change.
        val custom = dialog.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!
        val body = (custom.getChildAt(0) as ScrollView).getChildAt(0) as TextView
        // The first report is built asynchronously without a server probe.
        waitFor("the report") { body.text.contains("VERDICT") }
        assertTrue(body.text.contains("(not probed — tap Re-check to include)"))

        // The positive button re-checks in place: the dialog stays open and the report gains a
        // RESULT section.
        click(dialog, DialogInterface.BUTTON_POSITIVE)
        waitFor("the probe") { body.text.contains("RESULT") }
        assertTrue(dialog.isShowing)
        assertTrue(body.text.contains("HTTP 200 OK - token accepted"))
        assertTrue(body.text.contains("whitelist size  : 2 numbers"))

        // The neutral button copies the whole report text to the clipboard.
        click(dialog, DialogInterface.BUTTON_NEUTRAL)
        assertEquals(body.text.toString(), app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertEquals(activity.getString(R.string.diag_copied), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun diagnosticsVerdictNamesTheFirstBrokenStage() {
        callLog()
        launch()
        // Builds the report without probing and keeps only the line after the VERDICT header.
        fun verdict() = runBlocking { Diagnostics.build(activity, probeServer = false) }
            .substringAfter("── VERDICT ──\n").substringBefore('\n')
        // Stages in order: no call-log permission gives stage 1; permission without sign-in gives
        // stage 2; signed in with an empty whitelist gives SUSPECT 3; a whitelist with no activity
        // gives SUSPECT 3/4.
        assertTrue(verdict().startsWith("BROKEN at stage 1"))
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
        assertTrue(verdict().startsWith("BROKEN at stage 2"))
        signIn()
        assertTrue(verdict().startsWith("SUSPECT at stage 3"))
        db { replaceWhitelist(listOf(WhitelistEntry("9876543210"))) }
        assertTrue(verdict().startsWith("SUSPECT at stages 3/4"))
        db {
            // One FAILED and one pending outbox row give PARTIAL with a count of 1; removing the
            // FAILED row gives QUEUED; an empty outbox with one synced call gives HEALTHY.
            insertOutbox(outboxRow(1_000, status = "FAILED"))
            insertOutbox(outboxRow(2_000))
        }
        assertTrue(verdict().startsWith("PARTIAL — 1 upload(s)"))
        db { deleteOutbox(recentOutbox(5).single { it.status == "FAILED" }.id) }
        assertTrue(verdict().startsWith("QUEUED — 1 upload(s)"))
        db {
            deleteOutbox(recentOutbox(5).single().id)
            markSynced(SyncedCallEntry("9876543210", 2_000))
        }
        assertTrue(verdict().startsWith("HEALTHY — 1 call(s)"))
    }

    @Test
    fun permissionChainAsksCallLogPhoneStateNotificationsThenBattery() {
        signIn()
        launch()
        // Each granted answer triggers the next request, in exactly this order.
        for (permission in listOf(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS)) {
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(permission, request.requestedPermissions.single())
            shadowOf(app).grantPermissions(permission)
            // The framework's answer to a permission request, as Activity receives it.
            val answer = Intent("android.content.pm.action.REQUEST_PERMISSIONS")
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(PackageManager.PERMISSION_GRANTED))
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer)
        }
        // After notifications, the battery dialog appears; its positive button asks for this
        // package's exemption through a package: URI.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.battery_dialog_title), dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        click(dialog, DialogInterface.BUTTON_POSITIVE)
        val intent = started()!!
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.action)
        assertEquals("package:${app.packageName}", intent.dataString)
    }
}
