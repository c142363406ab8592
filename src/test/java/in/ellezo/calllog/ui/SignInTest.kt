package `in`.ellezo.calllog.ui

import android.Manifest
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ScrollView
import `in`.ellezo.calllog.AppTest
import `in`.ellezo.calllog.R
import `in`.ellezo.calllog.net.SecurePrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SignInTest : AppTest() {

    private fun type(activity: MainActivity, email: String, password: String, url: String) {
        activity.findViewById<EditText>(R.id.etEmail).setText(email)
        activity.findViewById<EditText>(R.id.etPassword).setText(password)
        activity.findViewById<EditText>(R.id.etBaseUrl).setText(url)
        activity.btnLogin.performClick()
    }

    @Test
    fun signInFallsBackToPublicStoresSessionAndOpensCrm() {
        serve { path, body ->
            when {
                !path.startsWith("/public/") -> 404 to ""
                body.optString("action") == "login" -> 200 to """{"token":"tok-9876","name":"Asha","user_id":"7"}"""
                else -> 200 to """{"success":true,"numbers":[]}"""
            }
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        type(activity, "asha@crm.test", "secret", server.url("/").toString())
        waitFor("sign-in") { SecurePrefs(app).isLoggedIn }

        val prefs = SecurePrefs(app)
        assertEquals("tok-9876", prefs.token)
        assertEquals(server.url("/public").toString(), prefs.baseUrl)
        assertEquals("Asha", prefs.userName)
        assertEquals(View.GONE, activity.findViewById<ScrollView>(R.id.loginOverlay).visibility)
        val url = shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        assertEquals(server.url("/public/api/mobile.php").toString() + "?action=web_session&token=tok-9876&to=dashboard", url)
        assertEquals(Manifest.permission.READ_CALL_LOG, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        assertEquals(activity.getString(R.string.login_ok), ShadowToast.getTextOfLatestToast())
        awaitWork("whitelist_sync_now")
        assertTrue(requests.any { it.optString("action") == "whitelist" })
    }
}
