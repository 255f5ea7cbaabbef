package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/**
 * One queued DataStore update: the caller's transform, the cached state the caller saw when it
 * asked (a failed read is retried only by the update that saw it), and the caller's context the
 * transform runs in.
 */
class UpdateRequest(
    @JvmField val transform: SuspendFunction2<Any?, Continuation<Any?>, Any?>,
    @JvmField val lastState: ResultWrapper?,
    @JvmField val callerContext: CoroutineContext,
)
