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
    fun getUid(): String? = getUserId()
    fun getUserToken(): String? = prefs.getString("token", null)
    fun getToken(): String? = getUserToken()
    fun getUclt(): String? = prefs.getString("uclt", null)
    fun getNickname(): String? = prefs.getString("nickname", null)
    fun getAvatar(): String? = prefs.getString("avatar", null)
    fun getString(key: String, def: String): String = prefs.getString(key, def) ?: def

    @get:JvmName("userIdValue")
    val userId: String? get() = getUserId()
    fun userId(): String? = getUserId()
    fun username(): String? = prefs.getString("username", null)
    fun nickname(): String? = getNickname()
    fun token(): String? = getUserToken()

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

        @JvmStatic
        fun from(ctx: Context): LocalStore = getInstance(ctx)

        /** The store made by the last [getInstance], or null before any. */
        @JvmStatic
        fun current(): LocalStore? = instance

        /** `LocalStore.factory.getSession(ctx)`. */
        val factory: Companion get() = this

        fun getSession(ctx: Context): LocalStore = getInstance(ctx)
    }
}
