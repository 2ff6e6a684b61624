package e2

import android.util.Log
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Error callback of a suspended request (gets the error String): resumes [continuation] so the caller goes on.
 * 0 addUserTicket (Continuation<Unit>): with Unit; 1 fetchShareConfig: with null (no share URL).
 */
class ContinuationResumer(private val continuation: Continuation<*>, private val id: Int) : (Any?) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(error: Any?) {
        Log.w("UserProfileActivity", "请求失败: $error")
        (continuation as Continuation<Any?>).resume(if (id == 0) Unit else null)
    }
}
