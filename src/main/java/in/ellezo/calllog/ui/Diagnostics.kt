/*
 * Assembles a plain-text health report for call syncing by reading saved login settings, local
 * database counts and, when asked, the server's whitelist response, and then reading the phone's
 * call log itself. `build` fills the sections in a fixed order: identity, permissions, optional
 * server check, local counts, then one verdict line. After that it lists recent outbox and
 * confirmed rows and appends the text returned by `probeCallLog`. The small helpers only format
 * values. `probeCallLog` can also be called on its own, since it repeats the permission check and
 * moves the call-log query onto the IO dispatcher.
 */
package `in`.ellezo.calllog.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import androidx.core.content.ContextCompat
import `in`.ellezo.calllog.call.CallLogReader
import `in`.ellezo.calllog.data.CrmDao
import `in`.ellezo.calllog.data.CrmDatabase
import `in`.ellezo.calllog.net.ApiClient
import `in`.ellezo.calllog.net.SecurePrefs
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Builds a plain-text diagnostic report: device identity, permissions,
 * server whitelist state, local DB state, recent outbox rows, and a probe of the
 * actual call-log provider.
 */
object Diagnostics {

    /**
     * Caps how many rows each of the two recent lists shows; a header prints the real count, which
     * can be lower.
     */
    private const val RECENT = 8

    /**
     * A fresh formatter is built on each call and uses the device's default locale and time zone.
     */
    private fun ts(ms: Long?): String {
        // Null, zero and negative timestamps all print as "never".
        if (ms == null || ms <= 0) return "never"
        val f = SimpleDateFormat("dd MMM HH:mm:ss", Locale.getDefault()).apply { timeZone = TimeZone.getDefault() }
        return f.format(Date(ms))
    }

    /**
     * Returns an empty string for missing timestamps and for timestamps in the future (d < 0), so
     * a skewed clock adds no suffix.
     */
    private fun ago(ms: Long?): String {
        if (ms == null || ms <= 0) return ""
        val d = System.currentTimeMillis() - ms
        if (d < 0) return ""
        // Integer division truncates at each step: 5,400,000 ms gives m = 90, which prints "1h
        // ago", and 3,000 minutes prints "2d ago".
        val m = d / 60_000
        return when {
            m < 1 -> "just now"
            m < 60 -> "${m}m ago"
            m < 1440 -> "${m / 60}h ago"
            else -> "${m / 1440}d ago"
        }
    }

    private fun yn(b: Boolean) = if (b) "OK" else "MISSING"
    private fun granted(ctx: Context, perm: String): Boolean =
        ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED

    /** Run every probe and return the full report as plain text. */
    suspend fun build(ctx: Context, probeServer: Boolean): String = buildString {
        val prefs = SecurePrefs(ctx)
        val dao = CrmDatabase.get(ctx).dao()

        // The token is masked in the report: "abcdef12" prints as "set, ends …ef12" and "abc"
        // prints as "set (3 chars)", so a token of four characters or fewer never appears.
        val tok = prefs.token
        val tokenInfo = when {
            tok.isEmpty() -> "ABSENT"
            tok.length > 4 -> "set, ends …${tok.takeLast(4)}"
            else -> "set (${tok.length} chars)"
        }

        appendLine("REALTY REACH CRM — CALL SYNC DIAGNOSTICS")
        appendLine("generated ${ts(System.currentTimeMillis())}")
        appendLine()

        // ---- Identity ----
        appendLine("── DEVICE IDENTITY ──")
        appendLine("base URL        : ${prefs.baseUrl.ifEmpty { "NOT SET" }}")
        appendLine("token           : $tokenInfo")
        appendLine("logged in as    : ${prefs.userName.ifEmpty { "(unknown)" }} [${prefs.userId.ifEmpty { "?" }}]")
        appendLine("android         : ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT}) · ${Build.MANUFACTURER} ${Build.MODEL}")
        appendLine()

        // ---- Permissions ----
        appendLine("── STAGE 1 · PERMISSIONS ──")
        val readLog = granted(ctx, Manifest.permission.READ_CALL_LOG)
        val readPhone = granted(ctx, Manifest.permission.READ_PHONE_STATE)
        // Notifications are reported but play no part in the verdict.
        val notificationsOk = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            // Below Android 13 there is no runtime notification permission to check, so it counts
            // as granted and the line prints "n/a".
            granted(ctx, Manifest.permission.POST_NOTIFICATIONS) else true
        appendLine("READ_CALL_LOG    : ${yn(readLog)}${if (readLog) "" else "   <- no call can ever be read"}")
        appendLine("READ_PHONE_STATE : ${yn(readPhone)}")
        appendLine("NOTIFICATIONS    : ${if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) yn(notificationsOk) else "n/a"}   (not required for sync)")
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        val batteryExempt = pm.isIgnoringBatteryOptimizations(ctx.packageName)
        appendLine("battery exempt  : ${yn(batteryExempt)}${if (batteryExempt) "" else "   <- Android may pause sync"}")
        appendLine()

        // ---- Server reachability ----
        appendLine("── STAGE 2 · SERVER REACHABILITY ──")
        // With `probeServer` false no network call is made at all; the login check only runs when
        // a probe is requested.
        if (!probeServer) {
            appendLine("(not probed — tap Re-check to include)")
        } else if (!prefs.isLoggedIn) {
            appendLine("SKIPPED — no token on this device. Log in first.")
        } else {
            // Any throwable from the client or the request becomes a single EXCEPTION line, and
            // the rest of the report still gets built.
            try {
                val api = ApiClient(prefs.baseUrl, tok)
                val r = api.fetchWhitelist()
                // Branches are tested in order, so a network error wins over the auth and success
                // checks; any other code falls to the generic line with its number count.
                when {
                    r.isNetworkError -> appendLine("RESULT          : NETWORK ERROR — cannot reach ${api.effectiveBaseUrl()}")
                    r.isAuthError -> {
                        appendLine("RESULT          : HTTP ${r.code} REJECTED")
                        appendLine("                 <- server does not accept this token.")
                        appendLine("                    Either login never reached this server,")
                        appendLine("                    or the token was rotated/cleared.")
                    }
                    r.isSuccessful -> {
                        appendLine("RESULT          : HTTP ${r.code} OK - token accepted")
                        appendLine("whitelist size  : ${r.numbers.size} numbers")
                        if (r.numbers.isEmpty()) {
                            appendLine("                 <- EMPTY. This is the silent killer: calls")
                            appendLine("                    to non-CRM numbers are dropped by design.")
                            appendLine("                    Assign the leads to this user in CRM.")
                        }
                    }
                    else -> appendLine("RESULT          : HTTP ${r.code} ${r.numbers.size} numbers")
                }
            } catch (t: Throwable) {
                appendLine("RESULT          : EXCEPTION ${t.javaClass.simpleName}: ${t.message}")
            }
        }
        appendLine()

        // ---- Local DB state ----
        val wlCount = dao.whitelistCount()
        val total = dao.outboxTotal()
        val pending = dao.pendingCount()
        val failed = dao.failedCount()
        val synced = dao.syncedTotal()
        val lastOk = dao.lastSyncedAt()

        appendLine("── STAGE 3 · LOCAL STATE ──")
        appendLine("whitelist rows  : $wlCount")
        appendLine("outbox rows     : $total  (pending $pending · failed $failed)")
        appendLine("confirmed syncs : $synced")
        // `ts` already handles null, so the "ago" suffix is added only when a last sync time
        // exists.
        appendLine("last successful : ${ts(lastOk)}${if (lastOk != null) "  (${ago(lastOk)})" else ""}")
        appendLine()

        // ---- Verdict ----
        appendLine("── VERDICT ──")
        // The first true condition wins, so an earlier stage hides later problems. For example,
        // with permission granted, a token present, 5 whitelist rows, 3 outbox rows, 1 failed and
        // 2 pending, the verdict is PARTIAL, not QUEUED. The login check uses the stored token,
        // not the probe result.
        val verdict = when {
            !readLog -> "BROKEN at stage 1 — READ_CALL_LOG is not granted."
            !prefs.isLoggedIn -> "BROKEN at stage 2 — no token on this device."
            wlCount == 0 -> "SUSPECT at stage 3 — whitelist is EMPTY, so every call is discarded locally."
            synced == 0 && total == 0 -> "SUSPECT at stages 3/4 — no call was ever captured. Check Call Log in the phone's own dialer app."
            failed > 0 -> "PARTIAL — $failed upload(s) exhausted retries. See FAILED rows below for the server's error."
            pending > 0 -> "QUEUED — $pending upload(s) waiting. Needs network, or Sync now."
            else -> "HEALTHY — $synced call(s) confirmed on the server."
        }
        appendLine(verdict)
        appendLine()

        // ---- Recent outbox ----
        val recent = dao.recentOutbox(RECENT)
        appendLine("── LAST ${recent.size} QUEUED CALL(S) ──")
        if (recent.isEmpty()) {
            appendLine("(none — nothing has been captured from the call log)")
        } else recent.forEach { e ->
            val flag = if (e.status == "FAILED") "!" else " "
            appendLine("$flag ${e.normalizedPhone}  ${e.durationSec}s  ${e.callType}  ${ts(e.callTimestamp)}")
            // When `lastError` is null the err part is left out and the line ends after the retry
            // count.
            appendLine("    status=${e.status} retry=${e.retryCount}/${CrmDao.MAX_ATTEMPTS} ${e.lastError?.let { "err=$it" } ?: ""}")
        }
        appendLine()

        // ---- Recent synced ----
        val syncedRows = dao.recentSynced(RECENT)
        appendLine("── LAST ${syncedRows.size} CONFIRMED UPLOAD(S) ──")
        if (syncedRows.isEmpty()) {
            appendLine("(none — no call has ever been accepted by the server)")
        } else syncedRows.forEach { s ->
            appendLine("  ${s.normalizedPhone}  ${ts(s.callTimestamp)}  uploaded ${ts(s.syncedAt)}")
        }
        appendLine()

        // ---- Probe call log ----
        appendLine(try {
            probeCallLog(ctx, dao)
        } catch (t: Throwable) {
            "STAGE 4 probe error: ${t.javaClass.simpleName}: ${t.message}"
        })
        appendLine()
        appendLine("legend: ! = failed upload (dead-lettered, needs review)")
    }

    /** Read the actual call-log provider and match numbers against the whitelist. */
    suspend fun probeCallLog(ctx: Context, dao: CrmDao, hours: Long = 36): String {
        if (!granted(ctx, Manifest.permission.READ_CALL_LOG))
            return "READ_CALL_LOG not granted - cannot probe"

        // With 36 hours the window is now minus 129,600,000 ms.
        val since = System.currentTimeMillis() - 3_600_000L * hours
        // The reader runs on the IO dispatcher; on failure `getOrElse` returns from the whole
        // function with a "query FAILED" line.
        val rows = runCatching { withContext(Dispatchers.IO) { CallLogReader.readSince(ctx, since) } }
            .getOrElse { return "query FAILED: ${it.javaClass.simpleName}: ${it.message}" }

        return buildString {
            appendLine("── STAGE 4 · CALL LOG PROBE (last ${hours}h) ──")
            appendLine("rows readable   : ${rows.size}")
            if (rows.isEmpty()) {
                appendLine("                 <- provider returned nothing. The app")
                appendLine("                    cannot see the call log at all.")
                // Even when no rows come back, a few whitelist keys are shown; then
                // `return@buildString` ends the section early.
                val wlSample = dao.sampleWhitelist(3)
                appendLine("sample keys     : (whitelist holds $wlSample)")
                return@buildString
            }
            // Makes one DAO lookup per call-log row and counts a row as matched when the lookup
            // result is above zero.
            val matched = rows.filter { dao.isWhitelisted(it.normalizedPhone) > 0 }
            appendLine("whitelist match : ${matched.size} of ${rows.size}")
            val wlSample = dao.sampleWhitelist(3)
            appendLine("sample keys     : $wlSample")
            if (matched.isEmpty()) {
                appendLine("                 <- call log IS readable but nothing matches.")
                appendLine("recent numbers  :")
                // Shows up to six rows with the raw number, its normalized key and the key's digit
                // count, so they can be compared with the sample keys above.
                rows.take(6).forEach { r ->
                    appendLine("   raw=${r.number}  -> key=${r.normalizedPhone} (${r.normalizedPhone.length}-digit)")
                }
            } else {
                // Shows at most four matches as phone/duration pairs, joined with the default ", "
                // separator.
                appendLine("matched sample  : " + matched.take(4)
                    .joinToString { "${it.normalizedPhone}/${it.durationSec}s" })
            }
        }
    }
}
