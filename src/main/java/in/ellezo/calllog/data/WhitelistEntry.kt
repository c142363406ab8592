package `in`.ellezo.calllog.data

/**
 * A whitelisted phone number, stored in its normalized form, with the time it was last updated.
 */
data class WhitelistEntry(
    val normalizedPhone: String,
    val updatedAt: Long = System.currentTimeMillis(),
)
