package unnamed

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.ensureActive

/**
 * Runs one of two operations, chosen by [variant]: applying an update to a store
 * ([update]) or passing the messages of a channel to a handler until the pending
 * message count drops to zero ([drain]).
 */
class ChannelDrainer private constructor(
    private val variant: Byte,
    private val store: Any?,
    private val payload: Any?,
) {
    /**
     * Variant 0 applies the update.
     */
    constructor(store: ProcessMonitor, request: UpdateRequest) : this(0, store, request)

    /**
     * Variant 1 drains; it has no store, and the host travels in payload.
     */
    constructor(host: PlatformViewHost) : this(1, null, host)

    suspend operator fun invoke(scope: CoroutineScope): Any? = when (variant.toInt()) {
        0 -> update(store as ProcessMonitor, payload as UpdateRequest)
        else -> drain(payload as PlatformViewHost)
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun update(store: ProcessMonitor, request: UpdateRequest): Any? {
        val state = store.outcome.value
        // With data in the cache the update is applied directly, without store.prepare().
        if (state is LogSnapshot) {
            return store.runner().lock(DataUpdateContinuation(store, request.callerContext, request.transform, null) as suspend () -> Any?)
        }
        // States other than Failure and Pending never apply the update: Completed rethrows its
        // stored exception, and every other state goes to the error helpers.
        if (state !is ResultWrapper.Failure && state !is ResultWrapper.Pending) {
            if (state is ResultWrapper.Completed) {
                throw state.error
            }
            throw NoWhenBranchMatchedException()
        }
        // The state is compared by reference with the one the request holds; any other state is
        // cast to Failure and its error is thrown.
        if (state !== request.lastState) {
            throw (state as ResultWrapper.Failure).error
        }
        // The state was not initialized yet: read it first, then apply the update.
        store.prepare()
        return store.runner().lock(DataUpdateContinuation(store, request.callerContext, request.transform, null) as suspend () -> Any?)
    }

    private suspend fun drain(host: PlatformViewHost): Any? {
        val counter = host.fourth as AtomicInteger
        // Draining needs at least one pending message; check throws IllegalStateException when the
        // count is zero or negative.
        check(counter.get() > 0)
        while (true) {
            (host.first as CoroutineScope).coroutineContext.ensureActive()
            val consume = host.second as suspend (Any?) -> Any?
            val channel = host.third as ReceiveChannel<Any?>
            // receive waits for the next message; a closed channel throws its close cause, so a
            // channel that closes while messages are still counted as pending ends the drain.
            consume(channel.receive())
            // The loop ends when the last pending message has been handled.
            if (counter.decrementAndGet() == 0) {
                return Unit
            }
        }
    }
}
