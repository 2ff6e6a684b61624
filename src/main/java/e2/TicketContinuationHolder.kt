package e2

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/** Success callback of add_user_ticket (gets the Int tickets now): resumes [continuation]. */
class TicketContinuationHolder(private val continuation: Continuation<Unit>) : (Any?) -> Unit {
    override fun invoke(tickets: Any?) = continuation.resume(Unit)
}
