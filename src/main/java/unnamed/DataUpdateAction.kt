package unnamed

import kotlin.coroutines.Continuation

/**
 * One DataStore update step, run by withContext in the caller's context: the caller's transform
 * applied to the snapshot's current data. It is the compiled form of a suspend lambda (scope,
 * continuation), handing the continuation on to the transform.
 */
class DataUpdateAction(
    private val transform: SuspendFunction2<Any?, Continuation<Any?>, Any?>,
    private val snapshot: LogSnapshot,
) : Function2<Any?, Continuation<Any?>, Any?> {
    override fun invoke(scope: Any?, continuation: Continuation<Any?>): Any? =
        transform.invoke(snapshot.data, continuation)
}
