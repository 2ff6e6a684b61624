package e2

import android.util.Log
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Error callback of a suspended request (gets the error String): resumes [k] so the caller goes on.
 * 0 addUserTicket (Continuation<Unit>): with Unit; 1 fetchShareConfig: with null (no share URL).
 */
class ContinuationResumer(private val k: Continuation<*>, private val id: Int) : (Any?) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?) {
        Log.w("UserProfileActivity", "请求失败: $p1")
        (k as Continuation<Any?>).resume(if (id == 0) Unit else null)
    }
}
