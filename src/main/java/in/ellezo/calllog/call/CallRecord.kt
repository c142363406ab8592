package `in`.ellezo.calllog.call

/**
 * Snapshot of a finished call as read from the device's CallLog.
 *
 * `number` is the raw CallLog value; `normalizedPhone` is its normalized form.
 */
data class CallRecord(
    val number: String,
    val normalizedPhone: String,
    val durationSec: Long,
    val timestampMs: Long,
    val callType: String,
)
