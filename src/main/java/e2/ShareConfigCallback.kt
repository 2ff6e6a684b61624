package e2

import com.example.myapplication.UserProfileActivity
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/** Gets the raw get_share_config response and resumes [continuation] with its share URL ("" when it has none). */
class ShareConfigCallback(private val activity: UserProfileActivity, private val continuation: Continuation<Any?>) : (Any?) -> Unit {
    override fun invoke(response: Any?) {
        continuation.resume(runCatching { UserProfileActivity.parseShareUrl(activity, response as String) }.getOrDefault(""))
    }
}
