package `in`.ellezo.calllog.data

import androidx.room.Entity

/** A call the server has confirmed: the loop guard that keeps reconciliation from re-uploading it. */
@Entity(tableName = "synced_calls", primaryKeys = ["normalizedPhone", "callTimestamp"])
data class SyncedCallEntry(
    val normalizedPhone: String,
    val callTimestamp: Long,
    val syncedAt: Long = System.currentTimeMillis(),
)
