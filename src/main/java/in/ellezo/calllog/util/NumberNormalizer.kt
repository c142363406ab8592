package `in`.ellezo.calllog.util

/**
 * Turns a phone number as written ("+91 98765 43210", "098765-43210") into the key under which
 * it is whitelisted and matched: its digits, and of a longer number its last 10.
 */
object NumberNormalizer {

    private const val KEY_LENGTH = 10

    /** Null when the input holds no digit. */
    fun normalize(raw: String): String? {
        val digits = raw.filter { it in '0'..'9' }
        if (digits.isEmpty()) return null
        return digits.takeLast(KEY_LENGTH)
    }

    /** True only for a well-formed key: exactly 10 digits. */
    fun isMatchable(key: String): Boolean = key.length == KEY_LENGTH && key.all { it in '0'..'9' }
}
