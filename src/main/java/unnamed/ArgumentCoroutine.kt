package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

/**
 * A VPN channel command run by MainActivity.runCommand: kind 1 selects the outbound tag given as
 * argument, kind 2 applies the native policy given as argument to the running tunnel.
 */
class ArgumentCoroutine(
    private val argument: Any?,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    private val kind: Byte,
) : RouteHook {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? = ::run.startCoroutineUninterceptedOrReturn(p1 as Continuation<CommandResult>)

    private suspend fun run(): CommandResult = when (kind.toInt()) {
        1 -> CredentialOperation("outbound", argument, 2).invoke() as CommandResult
        // The receipt of the core (and the reason when it failed) is the reply.
        else -> LogResult(ErrorCodes.toMap(NexoroVpnHelper(0).applyPolicy(argument as ByteArray)))
    }
}
