package unnamed

import kotlin.coroutines.Continuation

/** A request to a store's reader; kind says what to read, arg what with. */
class Probe(@JvmField val kind: Int, @JvmField val arg: Any?)

/** A store's reader, answering a probe in continuation-passing form (or COROUTINE_SUSPENDED). */
interface ProbeHandler {
    fun handle(probe: Probe, continuation: Continuation<Any?>): Any?
}
