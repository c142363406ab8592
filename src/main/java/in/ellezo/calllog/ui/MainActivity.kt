package `in`.ellezo.calllog.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import `in`.ellezo.calllog.R
import `in`.ellezo.calllog.net.ApiClient
import `in`.ellezo.calllog.net.SecurePrefs
import `in`.ellezo.calllog.workers.ReconciliationWorker
import `in`.ellezo.calllog.workers.WhitelistSyncWorker

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import java.net.URLEncoder

/**
 * Single-screen shell: native login, then the CRM web app loaded in a WebView.
 *
 * After sign-in the WebView opens `<base>/api/mobile.php?action=web_session&token=<bearer>…`,
 * which turns the stored bearer token into a web session.
 *
 * Links that need another app are intercepted in two places:
 *  - [WebViewClient.shouldOverrideUrlLoading] handles tel-style links, mailto:, sms:, WhatsApp links,
 *    intent:// and other non-web schemes.
 *  - [WebChromeClient.onCreateWindow] handles `window.open` / `<a target="_blank">` links.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var prefs: SecurePrefs
    private lateinit var loginCard: LinearLayout
    private lateinit var loginOverlay: ScrollView
    private lateinit var etEmail: EditText
    private lateinit var etPassword: EditText
    private lateinit var etBaseUrl: EditText
    lateinit var btnLogin: Button
    private lateinit var btnOverflow: ImageButton
    private lateinit var webView: WebView

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * True once the WebView has shown a CRM page other than the session bridge. A landing on
     * `/auth/login` is then treated as a CRM sign-out, so the app signs out too instead of being
     * left with the CRM login page. Reset on an app logout.
     */
    @Volatile private var crmSessionEstablished = false

    /**
     * True while the WebView is loading the session-bridge URL. Cleared on the first page that
     * finishes; if that page is still on /api/mobile.php the bridge did not redirect, and the
     * base CRM URL is loaded instead so the user sees the CRM login page rather than a blank one.
     */
    @Volatile private var bridgePending = false

    /** The CRM page the session bridge landed on: Back with no history leaves the app from it. */
    @Volatile private var crmRootUrl: String? = null

    /** The API client from the most recent login attempt. */
    @Volatile private var lastClient: ApiClient? = null

    private val callLogPermLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (!granted) Toast.makeText(this, "Call log permission denied — sync will not work", Toast.LENGTH_LONG).show()
            else maybeRequestPhoneStatePerm()
        }

    private val phoneStatePermLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (!granted) Toast.makeText(this, "Phone state permission denied — calls will sync late, via the daily catch-up", Toast.LENGTH_LONG).show()
            maybeRequestNotificationPerm()
        }

    private val notifPermLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (!granted) Toast.makeText(this, "Notification permission denied — background sync may be killed", Toast.LENGTH_LONG).show()
            maybeRequestBatteryOptExemption()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        prefs = SecurePrefs(this)

        bindViews()
        renderState()

        btnLogin.setOnClickListener { onLogin() }
        btnOverflow.setOnClickListener { anchor -> showOverflowMenu(anchor) }

        if (prefs.isLoggedIn) {
            requestMissingPermissions()
        }
    }

    private fun showOverflowMenu(anchor: View) {
        val popup = PopupMenu(this, anchor)
        popup.menuInflater.inflate(R.menu.overflow_menu, popup.menu)
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_refresh -> {
                    // Reloading web_session re-exchanges the stored token for a fresh web session.
                    webView.loadUrl(webSessionUrl())
                    true
                }
                R.id.action_sync_now -> { onManualSync(); true }
                R.id.action_diagnostics -> { showDiagnostics(); true }
                R.id.action_battery -> { openBatterySettings(); true }
                else -> false
            }
        }
        popup.show()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Permissions or battery settings may have changed while the app was in the background.
        if (::btnOverflow.isInitialized) {
            updateOverflowVisibility()
        }
    }

    private fun bindViews() {
        loginCard = findViewById(R.id.loginCard)
        loginOverlay = findViewById(R.id.loginOverlay)
        etEmail = findViewById(R.id.etEmail)
        etPassword = findViewById(R.id.etPassword)
        etBaseUrl = findViewById(R.id.etBaseUrl)
        webView = findViewById(R.id.webView)
        setupWebView()
        btnLogin = findViewById(R.id.btnLogin)
        btnOverflow = findViewById(R.id.btnOverflow)
        updateOverflowVisibility()
    }

    private fun updateOverflowVisibility() {
        val hasCallLog = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED
        val hasPhoneState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        val battOk = pm.isIgnoringBatteryOptimizations(packageName)
        val hasAllInterestingPerms = prefs.isLoggedIn && hasCallLog && hasPhoneState && battOk
        // The overflow button is hidden once everything is set up.
        btnOverflow.visibility = if (hasAllInterestingPerms) View.GONE else View.VISIBLE
    }

    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportZoom(false)
            allowFileAccess = false
            allowContentAccess = false
            mediaPlaybackRequiresUserGesture = false
            // Mixed content in compatibility mode.
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // Online-only: never serve cached pages.
            cacheMode = WebSettings.LOAD_NO_CACHE
        }
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        // Remote-inspect the WebView with Chrome DevTools (chrome://inspect) on debuggable builds only.
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        // target="_blank" anchors are routed to onCreateWindow below.
        webView.settings.javaScriptCanOpenWindowsAutomatically = true

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (url != null) {
                    // A landing on /auth/login after the CRM session was established means the
                    // user signed out of the CRM, so sign the app out too.
                    val path = runCatching { Uri.parse(url).path }.getOrNull() ?: ""
                    if (path.endsWith("/auth/login", ignoreCase = true)) {
                        if (crmSessionEstablished && prefs.isLoggedIn) {
                            Log.i(TAG, "CRM session ended (landed on /auth/login) — signing the app out too")
                            performLogout()
                            return
                        }
                    } else if (!url.contains("/api/mobile.php") && url != "about:blank") {
                        // Any real (non-bridge) CRM page means the web session is live.
                        crmSessionEstablished = true
                    }
                }
                // Session bridge: the first finished page decides. Still on /api/mobile.php means
                // the bridge did not redirect.
                if (url != null && bridgePending) {
                    when {
                        url.contains("/api/mobile.php") -> {
                            // Reload the base app URL so the user lands on the CRM's own login page.
                            bridgePending = false
                            Log.w(TAG, "Session bridge did not redirect; showing CRM login page")
                            val base = ApiClient.normalizeBaseUrl(prefs.baseUrl)
                            if (base.isNotEmpty()) view?.loadUrl(base)
                        }
                        else -> {
                            bridgePending = false
                            crmRootUrl = url
                        }
                    }
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url?.toString() ?: return false
                return handleExternalUrl(url)
            }

            /** Deprecated variant used by older platform versions. */
            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return handleExternalUrl(url.orEmpty())
            }

            /**
             * Logs main-frame load errors. An unsupported-scheme error is expected when a page
             * asks for an external app; that hand-off goes through shouldOverrideUrlLoading.
             */
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                if (request?.isForMainFrame == true) {
                    val code = error?.errorCode ?: 0
                    val desc = error?.description?.toString().orEmpty()
                    if (code == WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
                        Log.w(TAG, "Page requested an external scheme; ignoring: $desc")
                    } else {
                        Log.w(TAG, "WebView main frame error $code: $desc")
                    }
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            /**
             * Handle `window.open(...)` and `<a target="_blank">` links: a transient sub-WebView
             * receives the URL, routes it to the external-app handler (a web page loads in the main
             * WebView) and is destroyed, so the page is never rendered in a hidden WebView.
             */
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
                val tempView = WebView(this@MainActivity).apply {
                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(v: WebView?, request: WebResourceRequest?): Boolean {
                            val url = request?.url?.toString()
                            if (url != null && !this@MainActivity.handleExternalUrl(url)) webView.loadUrl(url)
                            v?.destroy()   // always destroy — we never keep external pages
                            return true
                        }
                    }
                }
                transport.webView = tempView
                resultMsg?.sendToTarget()
                return true
            }
        }

        webView.setBackgroundColor(Color.WHITE)
    }

    /** Returns true if the URL was handled here (external app or logout), false to let the WebView load it. */
    internal fun handleExternalUrl(rawUrl: String): Boolean {
        val url = rawUrl.trim()
        if (url.isEmpty()) return false

        // The CRM logout link signs the app out as well, so the stored bearer token does not
        // silently log the user back in.
        if (isCrmLogout(url)) {
            performLogout()
            return true
        }

        val scheme = url.substringBefore(':', missingDelimiterValue = "").lowercase()

        when (scheme) {
            "tel" -> {
                val num = url.removePrefix("tel:").substringBefore('?').trim()
                if (num.isEmpty()) return true
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + num))
                return launch(intent, getString(R.string.err_no_dialer))
            }
            "mailto" -> {
                val addr = url.removePrefix("mailto:").substringBefore('?').trim()
                if (addr.isEmpty()) return true
                val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$addr"))
                return launch(intent, getString(R.string.err_no_email_app))
            }
            "sms", "smsto" -> {
                val num = url.substringAfter(':', "").substringBefore(':').substringBefore('?').trim()
                if (num.isEmpty()) return true
                val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$num"))
                return launch(intent, getString(R.string.err_no_sms_app))
            }
        }

        // Known WhatsApp web hosts -> WhatsApp app when installed, otherwise any handler.
        if (isWhatsAppLink(url)) {
            if (tryStartWhatsApp(url)) return true
            return launch(Intent(Intent.ACTION_VIEW, Uri.parse(url)), getString(R.string.err_no_app_for_link))
        }

        if (scheme == "whatsapp") {
            if (tryStartWhatsApp(url)) return true
            return launch(Intent(Intent.ACTION_VIEW, Uri.parse(url)), getString(R.string.err_no_app_for_link))
        }

        if (scheme == "intent") {
            // intent:// URI: load its browser_fallback_url inside the WebView when it is a web URL.
            val fb = Regex("browser_fallback_url=([^;&]+)").find(url)?.groupValues?.get(1)
                ?.let { Uri.decode(it) }
            if (!fb.isNullOrEmpty() && fb.startsWith("http")) {
                webView.loadUrl(fb)
            } else {
                Toast.makeText(this, R.string.err_no_app_for_link, Toast.LENGTH_LONG).show()
            }
            return true
        }

        // Any other non-web scheme — hand to a system handler.
        if (scheme != "" && scheme != "http" && scheme != "https" && scheme != "about") {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            return launch(intent, getString(R.string.err_no_app_for_link))
        }
        return false
    }

    /** True for a CRM sign-out URL: its path ends in `/auth/logout`, whatever the host. */
    private fun isCrmLogout(url: String): Boolean {
        val path = runCatching { Uri.parse(url).path }.getOrNull() ?: return false
        return path.endsWith("/auth/logout", ignoreCase = true)
    }

    /**
     * Sign out: wipe the app's stored credentials, the WebView page, cookies, cache and history,
     * then show the login overlay again.
     */
    private fun performLogout() {
        prefs.clear()
        crmSessionEstablished = false   // intentional sign-out — the next /auth/login is NOT a CRM logout
        webView.loadUrl("about:blank")
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
        webView.clearCache(true)
        webView.clearHistory()
        renderState()
    }

    private fun isWhatsAppLink(url: String): Boolean {
        val lower = url.lowercase()
        return lower.startsWith("https://wa.me/") ||
               lower.startsWith("https://api.whatsapp.com/") ||
               lower.startsWith("https://web.whatsapp.com/") ||
               lower.startsWith("https://chat.whatsapp.com/")
    }

    private fun tryStartWhatsApp(url: String): Boolean {
        for (pkg in WHATSAPP_PACKAGES) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(pkg).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                return true
            } catch (_: ActivityNotFoundException) { /* try next */ }
            catch (_: SecurityException) { /* try next */ }
        }
        return false
    }

    /** Start an external intent; shows [errorMsg] when no app can handle it. */
    private fun launch(intent: Intent, errorMsg: String): Boolean {
        return try {
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "No activity for intent: ${e.message}")
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show(); true
        }
    }

    /**
     * Build the session-bridge URL for the stored token and base URL.
     * Returns `about:blank` when no base URL is stored.
     */
    private fun webSessionUrl(to: String = "dashboard"): String {
        val base = ApiClient.normalizeBaseUrl(prefs.baseUrl)
        if (base.isEmpty()) return "about:blank"
        val root = if (base.endsWith("/public")) base else "$base/public"
        return "$root/api/mobile.php?action=web_session&token=" +
            URLEncoder.encode(prefs.token, "UTF-8") + "&to=" + to
    }

    /** Load the CRM via the web_session session bridge; a rejected token is detected in onPageFinished. */
    internal fun loadCrm() {
        if (!prefs.isLoggedIn) return
        setupWebView()
        webView.visibility = View.VISIBLE
        val url = webSessionUrl()
        if (url == "about:blank") { prefs.clear(); renderState(); return }
        bridgePending = true  // checked by onPageFinished on the first finished page
        webView.loadUrl(url)
    }

    internal fun renderState() {
        if (prefs.isLoggedIn) {
            loginOverlay.visibility = View.GONE
            webView.visibility = View.VISIBLE
            if (webView.url.isNullOrEmpty()) loadCrm()
        } else {
            loginOverlay.visibility = View.VISIBLE
            webView.visibility = View.GONE
        }
        // Refresh overflow button visibility whenever login state changes.
        updateOverflowVisibility()
    }

    private fun onLogin() {
        val email = etEmail.text.toString().trim()
        val password = etPassword.text.toString()
        val baseUrlInput = etBaseUrl.text.toString().trim()

        if (email.isEmpty() || password.isEmpty() || baseUrlInput.isEmpty()) {
            Toast.makeText(this, R.string.err_fill_all, Toast.LENGTH_SHORT).show(); return
        }
        val normalized = ApiClient.normalizeBaseUrl(baseUrlInput)
        if (normalized.isEmpty()) {
            etBaseUrl.error = getString(R.string.err_invalid_url, baseUrlInput)
            return
        }
        etBaseUrl.setText(normalized)

        btnLogin.isEnabled = false
        btnLogin.text = getString(R.string.logging_in)
        scope.launch {
            try {
                val client = ApiClient(normalized, "")
                lastClient = client
                val (code, json) = client.login(email, password)
                val token = json?.optString("token", "") ?: ""
                if (code in 200..299 && token.isNotEmpty()) {
                    prefs.token = token
                    // Store the base URL the client actually used, if it reports one.
                    val canonical = lastClient?.effectiveBaseUrl() ?: normalized
                    prefs.baseUrl = canonical
                    prefs.userName = json?.optString("name", "") ?: ""
                    prefs.userId   = json?.optString("user_id", "") ?: ""
                    loadCrm()
                    renderState()
                    // Ask for the runtime permissions (call log, phone state, notification, battery).
                    requestMissingPermissions()
                    // Kick off both background syncs right away.
                    WhitelistSyncWorker.enqueueNow(this@MainActivity)
                    ReconciliationWorker.enqueueNow(this@MainActivity)
                    Toast.makeText(this@MainActivity, R.string.login_ok, Toast.LENGTH_SHORT).show()
                } else {
                    val msg = json?.optString("error", null)
                        ?: if (code == 0) getString(R.string.err_unreachable, normalized)
                           else getString(R.string.err_login_failed, code)
                    Toast.makeText(this@MainActivity, msg, Toast.LENGTH_LONG).show()
                }
            } catch (t: Throwable) {
                Toast.makeText(this@MainActivity, getString(R.string.err_network, t.message ?: ""), Toast.LENGTH_LONG).show()
            } finally {
                btnLogin.isEnabled = true
                btnLogin.text = getString(R.string.login)
            }
        }
    }

    private fun onManualSync() {
        // Enqueue both background jobs as one-shot runs.
        WhitelistSyncWorker.enqueueNow(this)
        ReconciliationWorker.enqueueNow(this)
        Toast.makeText(this, R.string.sync_queued, Toast.LENGTH_SHORT).show()
    }

    /**
     * Diagnostics dialog: shows the report from [Diagnostics.build], with a Re-check button that
     * also probes the server and a Copy button that puts the report on the clipboard.
     */
    private fun showDiagnostics() {
        val body = TextView(this).apply {
            text = getString(R.string.diag_building)
            textSize = 11f
            typeface = Typeface.MONOSPACE
            setPadding(32, 24, 32, 24)
            setTextIsSelectable(true)   // allow manual text selection too
        }
        val scroll = ScrollView(this).apply { addView(body) }

        val dlg = AlertDialog.Builder(this)
            .setTitle(R.string.diag_title)
            .setView(scroll)
            .setPositiveButton(R.string.diag_recheck) { _, _ -> renderDiagnostics(body, probeServer = true) }
            .setNeutralButton(R.string.diag_copy) { _, _ -> copyToClipboard(body.text.toString()) }
            .setNegativeButton(R.string.diag_close, null)
            .create()
        dlg.show()
        // A dialog button dismisses the dialog: Re-check keeps it open to show the new report.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { renderDiagnostics(body, probeServer = true) }
        renderDiagnostics(body, probeServer = false)   // first build does not probe the server
    }

    /** Builds the diagnostics report, then shows it in [body]. */
    private fun renderDiagnostics(body: TextView, probeServer: Boolean) {
        body.text = getString(R.string.diag_building)
        scope.launch {
            val report = try {
                Diagnostics.build(this@MainActivity, probeServer)
            } catch (t: Throwable) {
                "Diagnostics failed: ${t.javaClass.simpleName}: ${t.message}"
            }
            body.text = report
        }
    }

    /** Copy [text] to the system clipboard and confirm with a toast. */
    private fun copyToClipboard(text: String) {
        try {
            val cm = getSystemService(ClipboardManager::class.java)
            cm.setPrimaryClip(ClipData.newPlainText("crm-call-sync-diagnostics", text))
            Toast.makeText(this, R.string.diag_copied, Toast.LENGTH_SHORT).show()
        } catch (t: Throwable) {
            Log.w(TAG, "Clipboard copy failed: ${t.message}")
            Toast.makeText(this, R.string.err_settings_unavailable, Toast.LENGTH_SHORT).show()
        }
    }

    /** Request runtime permissions in order; each launcher's result moves on to the next step. */
    internal fun requestMissingPermissions() {
        val callLogGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) ==
            PackageManager.PERMISSION_GRANTED
        if (!callLogGranted) {
            callLogPermLauncher.launch(Manifest.permission.READ_CALL_LOG); return
        }
        maybeRequestPhoneStatePerm()
    }

    private fun maybeRequestPhoneStatePerm() {
        val phoneStateGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED
        if (!phoneStateGranted) {
            phoneStatePermLauncher.launch(Manifest.permission.READ_PHONE_STATE); return
        }
        maybeRequestNotificationPerm()
    }

    private fun maybeRequestNotificationPerm() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val notifGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            if (!notifGranted) {
                notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS); return
            }
        }
        maybeRequestBatteryOptExemption()
    }

    /** Ask the user to exempt the app from battery optimizations, unless it already is. */
    private fun maybeRequestBatteryOptExemption() {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        if (pm.isIgnoringBatteryOptimizations(packageName)) return       // already exempted

        AlertDialog.Builder(this)
            .setTitle(R.string.battery_dialog_title)
            .setMessage(R.string.battery_dialog_msg)
            .setPositiveButton(R.string.battery_allow) { _, _ ->
                // REQUEST_IGNORE_BATTERY_OPTIMIZATIONS needs the package data URI; fall back to settings.
                try {
                    startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:$packageName")))
                } catch (_: Exception) { openBatterySettings() }
            }
            .setNegativeButton(R.string.battery_later, null)
            .show()
    }

    /**
     * Back navigates inside the CRM: step back through WebView history when possible, otherwise
     * reload the CRM root; at the root, or on the page it landed on, it falls through to the
     * default behaviour.
     */
    override fun onBackPressed() {
        if (prefs.isLoggedIn && webView.visibility == View.VISIBLE) {
            val canGoBack = try { webView.canGoBack() } catch (_: Throwable) { false }
            val curUrl = webView.url ?: ""
            val isCrmRoot = curUrl.contains("action=web_session")

            if (canGoBack && !isCrmRoot) {
                webView.goBack(); return
            }
            if (!isCrmRoot && curUrl.isNotEmpty() && curUrl != crmRootUrl) {
                // No history left but not at the root -> reload CRM root.
                webView.loadUrl(webSessionUrl()); return
            }
        }
        super.onBackPressed()
    }

    /**
     * Open the battery settings for this app: the battery-optimization list first, then the
     * app-info screen; a toast if neither can be opened.
     */
    private fun openBatterySettings() {
        val candidates = listOf(
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:$packageName"))
        )
        for (candidate in candidates) {
            try {
                startActivity(candidate)
                return  // success
            } catch (_: Exception) { /* fall through to next */ }
        }
        Toast.makeText(this, R.string.err_settings_unavailable, Toast.LENGTH_SHORT).show()
    }

    private companion object {
        const val TAG = "MainActivity"

        val WHATSAPP_PACKAGES = arrayOf("com.whatsapp", "com.whatsapp.w4b")
    }
}
