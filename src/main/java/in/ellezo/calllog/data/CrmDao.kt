package `in`.ellezo.calllog.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
abstract class CrmDao {

    // ---- whitelist ----
    @Query("SELECT COUNT(*) FROM whitelist WHERE normalizedPhone = :phone")
    abstract suspend fun isWhitelisted(phone: String): Int

    @Query("SELECT COUNT(*) FROM whitelist")
    abstract suspend fun whitelistCount(): Int

    @Query("SELECT normalizedPhone FROM whitelist LIMIT :n")
    abstract suspend fun sampleWhitelist(n: Int): List<String>

    @Query("DELETE FROM whitelist")
    protected abstract suspend fun clearWhitelist()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    protected abstract suspend fun insertWhitelist(entries: List<WhitelistEntry>)

    /** Swaps the whole whitelist for [entries] in one transaction. */
    @Transaction
    open suspend fun replaceWhitelist(entries: List<WhitelistEntry>) {
        clearWhitelist()
        insertWhitelist(entries)
    }

    // ---- outbox ----
    /** Returns -1 when the unique (normalizedPhone, callTimestamp) guard rejects the row. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract suspend fun insertOutbox(entry: CallOutboxEntry): Long

    @Query(
        "SELECT * FROM call_outbox WHERE status = 'PENDING' AND retryCount < :maxAttempts " +
            "ORDER BY callTimestamp, id LIMIT :limit"
    )
    abstract suspend fun pendingOutbox(maxAttempts: Int, limit: Int): List<CallOutboxEntry>

    /** One more attempt used; the row is dead-lettered as FAILED once it reaches MAX_ATTEMPTS. */
    @Query(
        "UPDATE call_outbox SET retryCount = retryCount + 1, lastError = :error, " +
            "status = CASE WHEN retryCount + 1 >= $MAX_ATTEMPTS THEN 'FAILED' ELSE status END " +
            "WHERE id = :id"
    )
    abstract suspend fun markRetry(id: Long, error: String)

    @Query("DELETE FROM call_outbox WHERE id = :id")
    abstract suspend fun deleteOutbox(id: Long)

    @Query("SELECT COUNT(*) FROM call_outbox WHERE status = 'PENDING'")
    abstract suspend fun pendingCount(): Int

    @Query("SELECT COUNT(*) FROM call_outbox")
    abstract suspend fun outboxTotal(): Int

    @Query("SELECT COUNT(*) FROM call_outbox WHERE status = 'FAILED'")
    abstract suspend fun failedCount(): Int

    @Query("SELECT * FROM call_outbox ORDER BY callTimestamp DESC LIMIT :n")
    abstract suspend fun recentOutbox(n: Int): List<CallOutboxEntry>

    // ---- synced calls ----
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract suspend fun markSynced(entry: SyncedCallEntry)

    @Query("SELECT COUNT(*) FROM synced_calls WHERE normalizedPhone = :phone AND callTimestamp = :timestampMs")
    abstract suspend fun isSynced(phone: String, timestampMs: Long): Int

    @Query("SELECT COUNT(*) FROM synced_calls")
    abstract suspend fun syncedTotal(): Int

    @Query("SELECT MAX(syncedAt) FROM synced_calls")
    abstract suspend fun lastSyncedAt(): Long?

    @Query("SELECT * FROM synced_calls ORDER BY syncedAt DESC LIMIT :n")
    abstract suspend fun recentSynced(n: Int): List<SyncedCallEntry>

    companion object {
        /** Upload attempts before an outbox row is dead-lettered. */
        const val MAX_ATTEMPTS = 5
    }
}
