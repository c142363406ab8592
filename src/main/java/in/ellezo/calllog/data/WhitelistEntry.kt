package `in`.ellezo.calllog.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A whitelisted phone number, stored in its normalized form, with the time it was last updated.
 */
@Entity(tableName = "whitelist")
data class WhitelistEntry(
    @PrimaryKey val normalizedPhone: String,
    val updatedAt: Long = System.currentTimeMillis(),
)
