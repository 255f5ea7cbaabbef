package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import st.nexoro.vpn.MainActivity

/** The logs command (kind 2, the only one used): the diagnostics report of the activity. */
class ActivityCoroutine(
    private val activity: MainActivity,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    @Suppress("UNUSED_PARAMETER") kind: Byte,
) : RouteHook {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? = ::run.startCoroutineUninterceptedOrReturn(p1 as Continuation<CommandResult>)

    private suspend fun run(): CommandResult = activity.collectDiagnostics()
}
