/*
 * Adapts a suspending CredentialOperation call on selector and tag into a RouteHook whose invoke
 * receives the caller's continuation.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

/** The selectSelector command: selects tag in selector (kind 2, the only one used). */
class SelectorCoroutine(
    private val selector: String,
    private val tag: String,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    @Suppress("UNUSED_PARAMETER") kind: Byte,
) : RouteHook {
    /**
     * Starts run directly on the passed continuation and returns either its result or the
     * suspension marker.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? = ::run.startCoroutineUninterceptedOrReturn(p1 as Continuation<CommandResult>)

    private suspend fun run(): CommandResult = CredentialOperation(selector, tag, 2).invoke() as CommandResult
}
