package `in`.ellezo.calllog.net

import android.util.Log
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Talks to api/mobile.php on the configured server, using a single OkHttp
 * client. All network I/O happens off the main thread.
 *
 * Contract:
 *  - POST {action:login, email, password}
 *  - POST {action:whitelist}               -> {numbers:[...]}
 *  - POST {action:sync_calls, calls:[...]} -> {results:[{status}], error?}
 *  - Auth: Bearer token header.
 */
class ApiClient(rawBaseUrl: String, private val token: String) {

    private val baseUrl: String = normalizeBaseUrl(rawBaseUrl)
    @Volatile private var correctedBaseUrl: String? = null

    data class CallPayload(
        val phone: String,
        val duration: Long,
        val type: String,
        val timestamp: Long
    )

    data class WhitelistResult(val isSuccessful: Boolean,
        val code: Int, val numbers: List<String>) {
        val isNetworkError get() = code == 0
        val isAuthError get() = code == 401 || code == 403
    }

    data class BatchResult(
        val code: Int,
        val error: String,
        // one "status" per server result entry, "error" when missing
        val results: List<String>
    ) {
        val isNetworkError get() = code == 0
        val isAuthError get() = code == 401 || code == 403
        val isAccepted get() = code in 200..299
    }

    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(TIMEOUT_SEC, TimeUnit.SECONDS)
        .readTimeout(TIMEOUT_SEC, TimeUnit.SECONDS)
        .writeTimeout(TIMEOUT_SEC, TimeUnit.SECONDS)
        .callTimeout(TIMEOUT_SEC, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    suspend fun login(email: String, password: String): Pair<Int, JSONObject?> =
        withContext(Dispatchers.IO) {
            post("""{"action":"login","email":${jsonStr(email)},"password":${jsonStr(password)}}""")
        }

    suspend fun fetchWhitelist(): WhitelistResult = withContext(Dispatchers.IO) {
        val (code, json) = post("""{"action":"whitelist"}""")
        val nums = mutableListOf<String>()
        if (json != null && json.optBoolean("success")) {
            val arr = json.optJSONArray("numbers") ?: JSONArray()
            for (i in 0 until arr.length()) {
                arr.optString(i, "")?.let { nums.add(it) }
            }
        }
        WhitelistResult(code in 200..299, code, nums)
    }

    suspend fun postCalls(calls: List<CallPayload>): BatchResult = withContext(Dispatchers.IO) {
        val arr = JSONArray()
        for (c in calls) {
            arr.put(JSONObject()
                .put("phone", c.phone)
                .put("duration", c.duration)
                .put("type", c.type)
                .put("timestamp", c.timestamp))
        }
        val body = JSONObject().put("action", "sync_calls").put("calls", arr).toString()
        val (code, json) = post(body)
        val results = mutableListOf<String>()
        if (code in 200..299 && json != null) {
            json.optJSONArray("results")?.let { rs ->
                for (i in 0 until rs.length()) {
                    val r = rs.optJSONObject(i)
                    results.add(r?.optString("status", "error") ?: "error")
                }
            }
        }
        val err = if (code == 0) "network_error" else (json?.optString("error", "") ?: "")
        BatchResult(code, err, results)
    }

    /** Fire one request; returns (httpCode, parsedJson-or-null). Code 0 = no network. */
    private fun post(json: String): Pair<Int, JSONObject?> {
        val corrected = correctedBaseUrl
        val base = corrected ?: baseUrl
        var result = exec(apiUrl(base), json)

        // On 404 with no corrected URL yet, retry once with /public appended.
        if (corrected == null && result.first == 404) {
            val fallback = if (!baseUrl.endsWith("/public")) {
                if (baseUrl.endsWith("/")) "${baseUrl}public" else "$baseUrl/public"
            } else null

            if (fallback != null) {
                val fallbackResult = exec(apiUrl(fallback), json)
                if ((fallbackResult.first in 200..399) ||
                    (fallbackResult.first == 401) || (fallbackResult.first == 405)) {
                    Log.d(TAG, "Using corrected base URL with /public")
                    correctedBaseUrl = fallback
                }
                result = fallbackResult
            }
        }
        return result
    }

    fun effectiveBaseUrl(): String = correctedBaseUrl ?: baseUrl

    private fun apiUrl(root: String): String =
        if (root.endsWith("/")) "${root}api/mobile.php" else "$root/api/mobile.php"

    private fun exec(url: String, json: String): Pair<Int, JSONObject?> {
        val req = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $token")
            .addHeader("Accept", "application/json")
            .post(json.toRequestBody(JSON))
            .build()
        return try {
            http.newCall(req).execute().use { resp ->
                val body = resp.body?.string() ?: ""
                val obj = try { if (body.isNotBlank()) JSONObject(body) else null } catch (e: Exception) { null }
                Log.d(TAG, "HTTP ${resp.code}")
                resp.code to obj
            }
        } catch (e: IOException) {
            // Network failure is reported as code 0.
            Log.w(TAG, "Network error: ${e.javaClass.simpleName}")
            0 to null
        }
    }

    private fun jsonStr(s: String): String = JSONObject.quote(s)

    companion object {
        private const val TAG = "ApiClient"
        private const val TIMEOUT_SEC = 12L
        private const val DEFAULT_SCHEME = "https"
        private val JSON = "application/json; charset=utf-8".toMediaType()

        /**
         * Normalizes a user-entered server URL to a canonical scheme://host form.
         * Returns "" when the input cannot be used.
         */
        fun normalizeBaseUrl(input: String): String {
            val raw = input
                .trim()
                .trim(*charArrayOf())
                .trim()
            val firstToken = raw.substringBefore(' ').substringBefore('\t') // keep only the part before a space or tab
            if (firstToken.isEmpty()) return ""

            val schemeMatch = Regex("^([a-z][a-z0-9+.-]*)://", RegexOption.IGNORE_CASE).find(firstToken)
            val explicitScheme = schemeMatch?.groupValues?.get(1)?.lowercase()
            if (explicitScheme != null && explicitScheme !in setOf("http", "https")) return ""

            val withoutScheme = if (schemeMatch != null) {
                firstToken.substring(schemeMatch.value.length)
            } else firstToken

            var host = withoutScheme.trim().trimEnd(*charArrayOf())
            if (host.isEmpty()) return ""
            if (explicitScheme == null && host.startsWith("www.", ignoreCase = true)) host = host.substring(4)

            // Local/private hosts default to plain HTTP.
            val localHost = Regex(
                "^(localhost|127\\.0\\.0\\.1|\\[?::1\\]?|10\\.|192\\.168\\." +
                    "|172\\.(1[6-9]|2[0-9]|3[01])\\.)",
                RegexOption.IGNORE_CASE
            ).containsMatchIn(host) || host.endsWith(".local") || host.endsWith(".test")
            val scheme = explicitScheme ?: if (localHost) "http" else DEFAULT_SCHEME

            return try {
                val url = "$scheme://$host".toHttpUrlOrNull() ?: return ""
                url.toString().trimEnd(*charArrayOf('/'))
            } catch (_: IllegalArgumentException) {
                ""
            }
        }
    }
}
