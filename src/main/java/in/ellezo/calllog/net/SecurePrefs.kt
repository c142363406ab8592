package `in`.ellezo.calllog.net

import android.content.Context

/** The stored session, in the app's private SharedPreferences. */
class SecurePrefs(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    var token: String
        get() = read(KEY_TOKEN)
        set(value) = write(KEY_TOKEN, value)

    var baseUrl: String
        get() = read(KEY_BASE_URL)
        set(value) = write(KEY_BASE_URL, value)

    var userName: String
        get() = read(KEY_USER_NAME)
        set(value) = write(KEY_USER_NAME, value)

    var userId: String
        get() = read(KEY_USER_ID)
        set(value) = write(KEY_USER_ID, value)

    val isLoggedIn: Boolean get() = token.isNotEmpty()

    fun clear() {
        prefs.edit().clear().apply()
    }

    private fun read(key: String): String = prefs.getString(key, "") ?: ""

    private fun write(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    private companion object {
        const val FILE = "crm_session"
        const val KEY_TOKEN = "token"
        const val KEY_BASE_URL = "base_url"
        const val KEY_USER_NAME = "user_name"
        const val KEY_USER_ID = "user_id"
    }
}
