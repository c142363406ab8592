package `in`.ellezo.calllog.util

import android.provider.CallLog

/** CallLog.Calls.TYPE codes to the type names the server takes. */
object CallTypeMapper {
    fun map(typeCode: Int): String = when (typeCode) {
        CallLog.Calls.INCOMING_TYPE -> "incoming"
        CallLog.Calls.OUTGOING_TYPE -> "outgoing"
        CallLog.Calls.MISSED_TYPE -> "missed"
        CallLog.Calls.VOICEMAIL_TYPE -> "voicemail"
        CallLog.Calls.REJECTED_TYPE -> "rejected"
        CallLog.Calls.BLOCKED_TYPE -> "blocked"
        else -> "unknown"
    }
}
