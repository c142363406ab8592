package `in`.ellezo.calllog.util

import kotlin.math.abs

/**
 * Process-wide 60 s dedup: the service, the worker fallback and the daily catch-up may all see
 * the same hang-up, and only the first of them goes on.
 */
object DedupCache {

    private const val WINDOW_MS = 60_000L
    private val lastMarked = HashMap<String, Long>()

    /** False when [phone] was marked with a call timestamp less than 60 s from [timestampMs]. */
    @Synchronized
    fun tryMarkFresh(phone: String, timestampMs: Long): Boolean {
        val previous = lastMarked[phone]
        if (previous != null && abs(timestampMs - previous) < WINDOW_MS) return false
        lastMarked[phone] = timestampMs
        return true
    }
}
