package `in`.ellezo.calllog

import android.app.Application
import android.util.Log
import androidx.work.Configuration

import `in`.ellezo.calllog.net.SecurePrefs
import `in`.ellezo.calllog.workers.ReconciliationWorker
import `in`.ellezo.calllog.workers.WhitelistSyncWorker

/**
 * App entry point. Schedules the recurring WorkManager jobs (whitelist sync +
 * call-log reconciliation).
 */
class CrmCallApp : Application(), Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
        // Wrapped in try/catch so a WorkManager scheduling problem can never block
        // app start.
        try {
            // Periodic jobs are registered on every start whether or not the user is logged in;
            // only the immediate catch-up runs below depend on login.
            WhitelistSyncWorker.schedulePeriodic(this)
            ReconciliationWorker.scheduleDaily(this)
            // SecurePrefs is built inside the try, so a failure reading it is caught like a
            // scheduling failure.
            if (SecurePrefs(this).isLoggedIn) {
                // Already authenticated — catch up now.
                WhitelistSyncWorker.enqueueNow(this)
                ReconciliationWorker.enqueueNow(this)
                Log.i(TAG, "Logged in — scheduled catch-up syncs")
            } else {
                // Logged out: keep the immediate background work idle.
                Log.i(TAG, "Not logged in — background syncs idle")
            }
        } catch (t: Throwable) {
            Log.e(TAG, "Worker scheduling failed: ${t.message}")
        }
    }

    /** Lets WorkManager initialize on demand, with the default configuration. */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    companion object {
        private const val TAG = "CrmCallApp"
    }
}
