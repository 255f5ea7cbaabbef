package unnamed

import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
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
    constructor(store: ng, request: i00) : this(0, store, request)

    /**
     * Variant 1 drains; it has no store, and the host travels in payload.
     */
    constructor(host: PlatformViewHost) : this(1, null, host)

    suspend operator fun invoke(scope: CoroutineScope): Any? = when (variant.toInt()) {
        0 -> update(store as ng, payload as i00)
        else -> drain(payload as PlatformViewHost)
    }

    private suspend fun update(store: ng, request: i00): Any? {
        val state = store.j.d()
        // In the hf state the update is applied directly, without store.g().
        if (state is hf) {
            return store.b().b(kg(store, request.d, request.a, null))
        }
        // States other than n90 and jl0 never apply the update: vm rethrows its stored exception,
        // and k40 and every other state go to the error helpers.
        if (state !is n90 && state !is jl0) {
            if (state is vm) {
                throw state.b
            }
            if (state is k40) {
                ThrowHelper.throwIllegalStateMessage("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
            } else {
                throw NoWhenBranchMatchedException()
            }
            return null
        }
        // The state is compared by reference with the one the request holds; any other state is
        // cast to n90 and its b is thrown.
        if (state !== request.c) {
            throw (state as n90).b
        }
        // The state was not initialized yet: read it first, then apply the update.
        store.g()
        return store.b().b(kg(store, request.d, request.a, null))
    }

    private suspend fun drain(host: PlatformViewHost): Any? {
        val counter = (host.mode as hp).e as AtomicInteger
        // Draining needs at least one pending message; check throws IllegalStateException when the
        // count is zero or negative.
        check(counter.get() > 0)
        messages@ while (true) {
            (host.state as CoroutineScope).coroutineContext.ensureActive()
            val consume = host.handler as suspend (Any?) -> Any?
            val channel = host.bridge as k7
            val receivers = k7.g
            val segmentOffset = k7.q
            var segment = UnsafeAccess.UNSAFE.getObjectVolatile(channel, segmentOffset) as s8
            while (!channel.t()) {
                // Each receive claims a unique index through the atomic increment. With a segment
                // size of 32, index 70 maps to segment 2, cell 6.
                val index = receivers.getAndIncrement(channel)
                val segmentSize = m7.b
                val segmentId = index / segmentSize
                val cellIndex = (index % segmentSize).toInt()
                // If the cached segment has a different id, a lookup is made; null from the lookup
                // claims a new index.
                if (segment.d != segmentId) {
                    segment = channel.g(segmentId, segment) ?: continue
                }
                val outcome = channel.D(segment, cellIndex, index, null)
                if (outcome === m7.m) {
                    ThrowHelper.throwIllegalStateMessage("unexpected")
                    return null
                }
                // The outcome m7.o means this cell gives no element, so the next index is tried.
                if (outcome !== m7.o) {
                    val element = if (outcome === m7.n) {
                        // No element is ready yet: wait for one in this cell.
                        val onUndelivered = channel.e
                        // The continuation is offered to the same cell so the element can be
                        // delivered into it later.
                        suspendCoroutineUninterceptedOrReturn<Any?> { uCont ->
                            val cont = gr0.n(uCont.intercepted())
                            try {
                                val result = channel.D(segment, cellIndex, index, cont)
                                // The result m7.m means cont is now waiting in this cell.
                                if (result === m7.m) {
                                    cont.a(segment, cellIndex)
                                } else if (result === m7.o) {
                                    if (index < channel.o()) {
                                        segment.a()
                                    }
                                    var retrySegment = UnsafeAccess.UNSAFE.getObjectVolatile(channel, segmentOffset) as s8
                                    while (true) {
                                        // A closed channel resumes the waiter with the failure
                                        // from channel.k() instead of waiting forever.
                                        if (channel.t()) {
                                            cont.resumeWith(Result.failure(channel.k()))
                                            break
                                        }
                                        val retryIndex = receivers.getAndIncrement(channel)
                                        val retrySegmentSize = m7.b
                                        val retryId = retryIndex / retrySegmentSize
                                        val retryCell = (retryIndex % retrySegmentSize).toInt()
                                        val current = if (retrySegment.d != retryId) {
                                            channel.g(retryId, retrySegment) ?: continue
                                        } else {
                                            retrySegment
                                        }
                                        val retryResult = channel.D(current, retryCell, retryIndex, cont)
                                        if (retryResult === m7.m) {
                                            cont.a(current, retryCell)
                                            break
                                        }
                                        if (retryResult !== m7.o) {
                                            if (retryResult === m7.n) {
                                                // With a waiter registered, m7.n cannot be a valid
                                                // result here.
                                                throw IllegalStateException("unexpected")
                                            }
                                            current.a()
                                            cont.h(
                                                retryResult,
                                                if (onUndelivered != null) {
                                                    j7(3, channel, k7::class.java,
                                                        "onCancellationImplDoNotCall",
                                                        "onCancellationImplDoNotCall(Ljava/lang/Throwable;Ljava/lang/Object;Lkotlin/coroutines/CoroutineContext;)V",
                                                        0)
                                                } else {
                                                    null
                                                },
                                            )
                                            break
                                        }
                                        if (retryIndex < channel.o()) {
                                            current.a()
                                        }
                                        retrySegment = current
                                    }
                                } else {
                                    segment.a()
                                    cont.h(
                                        result,
                                        if (onUndelivered != null) {
                                            j7(3, channel, k7::class.java,
                                                "onCancellationImplDoNotCall",
                                                "onCancellationImplDoNotCall(Ljava/lang/Throwable;Ljava/lang/Object;Lkotlin/coroutines/CoroutineContext;)V",
                                                0)
                                        } else {
                                            null
                                        },
                                    )
                                }
                            } catch (e: Throwable) {
                                // cont.B() runs before any exception leaves the block.
                                cont.B()
                                throw e
                            }
                            // The value of cont.s() becomes the block's result; if it is
                            // COROUTINE_SUSPENDED, the caller waits until cont resumes.
                            cont.s()
                        }
                    } else {
                        segment.a()
                        outcome
                    }
                    consume(element)
                    // The loop ends when the last pending message has been handled.
                    if (counter.decrementAndGet() == 0) {
                        return Unit
                    }
                    // Going back to the outer loop runs ensureActive before every message.
                    continue@messages
                }
                if (index < channel.o()) {
                    segment.a()
                }
            }
            // A channel that closes while messages are still counted as pending ends the drain
            // with the failure from channel.k().
            throw channel.k()
        }
    }
}
