package e2

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/** Success callback of add_user_ticket (gets the Int tickets now): resumes [k]. */
class TicketContinuationHolder(private val k: Continuation<Unit>) : (Any?) -> Unit {
    override fun invoke(p1: Any?) = k.resume(Unit)
}
