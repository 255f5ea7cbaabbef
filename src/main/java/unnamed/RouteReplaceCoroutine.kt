/*
 * Runs the route replacement as a suspend function started on the continuation passed to invoke.
 * invoke returns either its CommandResult or the suspension marker.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

/** The replaceNativeCoreRoutes command: hands config, route tag and optional policy to the tunnel. */
class RouteReplaceCoroutine(
    private val config: ByteArray,
    private val routeTag: String,
    private val policy: ByteArray?,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : RouteHook {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? = ::run.startCoroutineUninterceptedOrReturn(p1 as Continuation<CommandResult>)

    private suspend fun run(): CommandResult =
        LogResult(ErrorCodes.toMap(NexoroVpnHelper(0).replaceRoutes(config, routeTag, policy)))
}
