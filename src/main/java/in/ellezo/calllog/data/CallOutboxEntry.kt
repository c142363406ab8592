package `in`.ellezo.calllog.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A finished call waiting for upload. Status is "PENDING" until the upload succeeds (the row is
 * then deleted) or its retries run out ("FAILED"). The unique index is CallProcessor's guard
 * against queuing the same call twice.
 */
@Entity(
    tableName = "call_outbox",
    indices = [Index(value = ["normalizedPhone", "callTimestamp"], unique = true)],
)
data class CallOutboxEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val normalizedPhone: String,
    val durationSec: Long,
    val callTimestamp: Long,
    val callType: String,
    val status: String = "PENDING",
    val retryCount: Int = 0,
    val lastError: String? = null,
)
