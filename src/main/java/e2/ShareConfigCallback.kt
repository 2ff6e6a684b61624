package e2

import com.example.myapplication.UserProfileActivity
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/** Gets the raw get_share_config response and resumes [k] with its share URL ("" when it has none). */
class ShareConfigCallback(private val activity: UserProfileActivity, private val k: Continuation<Any?>) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        k.resume(runCatching { UserProfileActivity.parseShareUrl(activity, p1 as String) }.getOrDefault(""))
    }
}
