package `in`.ellezo.calllog.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import android.util.Log

import androidx.core.content.ContextCompat

import `in`.ellezo.calllog.workers.CallIngestWorker

/**
 * Reacts to PHONE_STATE broadcasts. Maintains no state across calls — every
 * CALL_STATE_IDLE is treated as "a call has just ended; reconcile the log."
 *
 * Idle moment anchor:
 *   - We capture `System.currentTimeMillis()` the instant we see IDLE and
 *     pass it into the foreground service via the `idle_at_ms` extra.
 *   - If the foreground service can't be started, the same timestamp is
 *     handed to CallIngestWorker instead.
 */
class CallStateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return
        val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE) ?: return
        // Every IDLE transition is handled, including unanswered or rejected calls; the reader's
        // window decides whether a log row matches.
        if (state != TelephonyManager.EXTRA_STATE_IDLE) return

        // Captured once, before either dispatch path, so the service and the worker fallback
        // measure freshness from the same moment.
        val idleAtMs = System.currentTimeMillis()
        Log.i(TAG, "CALL_STATE_IDLE — dispatching sync for t=$idleAtMs")

        val fgsIntent = Intent(context, CallTrackingForegroundService::class.java)
            .putExtra(EXTRA_IDLE_AT, idleAtMs)
        try {
            ContextCompat.startForegroundService(context, fgsIntent)
        } catch (e: Exception) {
            // Foreground service start can be blocked while the app is in the
            // background. Falling back to WorkManager keeps the call from being lost.
            Log.w(TAG, "FGS start blocked (${e.javaClass.simpleName}) — falling back to WorkManager")
            // The fallback receives the same idleAtMs, so a delayed worker still matches against
            // the original idle moment.
            CallIngestWorker.enqueueNow(context, idleAtMs)
        }
    }

    companion object {
        const val EXTRA_IDLE_AT = "idle_at_ms"
        private const val TAG = "CallStateReceiver"
    }
}
