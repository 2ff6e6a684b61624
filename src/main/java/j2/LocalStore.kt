package j2

import android.content.Context
import android.content.SharedPreferences

/**
 * The session and settings store over the "user_prefs" SharedPreferences. Logged in means a user id
 * and a token are stored. One instance per application; it keeps the application context, so code
 * without a Context ([current]) can reach it once any caller has called [getInstance].
 */
class LocalStore private constructor(val context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
    val sharedPreferences: SharedPreferences get() = prefs
    /** A new editor on each access; callers end with apply(). */
    val editor: SharedPreferences.Editor get() = prefs.edit()

    fun isLoggedIn(): Boolean = !getUserId().isNullOrEmpty() && !getUserToken().isNullOrEmpty()
    fun getUserId(): String? = prefs.getString("user_id", null)
    fun getUserToken(): String? = prefs.getString("token", null)
    fun getUclt(): String? = prefs.getString("uclt", null)
    fun getNickname(): String? = prefs.getString("nickname", null)
    fun getAvatar(): String? = prefs.getString("avatar", null)
    fun getString(key: String, def: String): String = prefs.getString(key, def) ?: def

    fun username(): String? = prefs.getString("username", null)

    companion object {
        @Volatile
        private var instance: LocalStore? = null

        /** The store of the current application (a new application gets a new store). */
        @JvmStatic
        fun getInstance(ctx: Context): LocalStore {
            val app = ctx.applicationContext ?: ctx
            return instance?.takeIf { it.context === app } ?: synchronized(this) {
                instance?.takeIf { it.context === app } ?: LocalStore(app).also { instance = it }
            }
        }

        /** The store made by the last [getInstance], or null before any. */
        @JvmStatic
        fun current(): LocalStore? = instance
    }
}
