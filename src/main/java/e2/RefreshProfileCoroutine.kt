package e2

import c4.UserInfoLoader
import com.example.myapplication.UserProfileActivity
import j2.LocalStore
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine block run once when the logged-in profile opens: takes the daily ticket (refused quietly
 * when already taken today), then reloads the user info from the server, stores VIP, coins and tickets
 * in [store] and shows them. [completion] is unused.
 */
class RefreshProfileCoroutine(
    private val activity: UserProfileActivity,
    private val userId: String,
    private val token: String,
    private val store: LocalStore,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(p1: CoroutineScope) {
        UserProfileActivity.addUserTicket(activity, userId, token)
        val d = UserInfoLoader.fetch(activity, userId, token) ?: return
        store.editor
            .putString("vip", d.optString("vip"))
            .putString("viptime", d.optString("viptime"))
            .putInt("coin", d.optInt("coin"))
            .putInt("ticket", d.optInt("ticket"))
            .apply()
        UserInfoLoader.show(activity, d)
    }
}
