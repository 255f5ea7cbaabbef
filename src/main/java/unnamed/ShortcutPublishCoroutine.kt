/*
 * Runs as a RouteHook: invoke starts run on the caller's continuation, and run publishes the
 * shortcuts in labels through ShortcutPublisher for activity, then yields a LogResult holding
 * null.
 */
package unnamed

import java.util.LinkedHashMap
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import st.nexoro.vpn.MainActivity

/** The setAppShortcuts command: publishes the labelled launcher shortcuts. */
class ShortcutPublishCoroutine(
    private val activity: MainActivity,
    private val labels: LinkedHashMap<*, *>,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : RouteHook {
    /**
     * p1 must be the caller's Continuation. invoke returns run's result directly, or the suspended
     * marker if run suspends.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? = ::run.startCoroutineUninterceptedOrReturn(p1 as Continuation<CommandResult>)

    private suspend fun run(): CommandResult {
        ShortcutPublisher.publishShortcuts(activity, labels)
        return LogResult(null)
    }
}
