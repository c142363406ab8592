package `in`.ellezo.calllog

import android.view.View
import android.webkit.WebView
import android.widget.EditText
import `in`.ellezo.calllog.net.SecurePrefs
import `in`.ellezo.calllog.ui.Diagnostics
import `in`.ellezo.calllog.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The start: launches the app from its manifest under Robolectric, signs in through the form with
 * -Dcrm.url, -Dcrm.email and -Dcrm.password, and prints what the app then shows and its
 * Diagnostics report. Left out of the plain test run; see README.md.
 */
class RunApp : AppTest() {

    /** The app's own start-up work stays. */
    override fun settleStartUpWork() {}

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val url = activity.findViewById<EditText>(R.id.etBaseUrl)
        activity.findViewById<EditText>(R.id.etEmail).setText(System.getProperty("crm.email", ""))
        activity.findViewById<EditText>(R.id.etPassword).setText(System.getProperty("crm.password", ""))
        url.setText(System.getProperty("crm.url", ""))
        activity.btnLogin.performClick()
        waitFor("the sign-in result") { ShadowToast.getLatestToast() != null || url.error != null }
        if (SecurePrefs(app).isLoggedIn) awaitWork("whitelist_sync_now")

        println("toast         : ${ShadowToast.getTextOfLatestToast()}")
        println("server URL    : ${url.text}${url.error?.let { "  ($it)" } ?: ""}")
        println("login overlay : ${if (activity.findViewById<View>(R.id.loginOverlay).visibility == View.VISIBLE) "shown" else "hidden"}")
        println("WebView URL   : ${shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl}")
        println()
        println(runBlocking { Diagnostics.build(activity, probeServer = true) })
    }
}
