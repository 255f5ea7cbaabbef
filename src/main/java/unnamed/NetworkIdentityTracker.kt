/*
 * Uses its three fields in four roles, each set by the casts of the methods that serve it. The
 * roles are a network binding per monitor generation, a 2D bounding box grown through a 4x4
 * matrix, a callback queue guarded by a lock object, and a readiness wait on a Connectivity. Keep
 * each instance in one role, since the casts throw ClassCastException when a field holds another
 * role's value. In the binding role, invalidateForReplacement starts a generation, bindNetwork
 * records a network and reports whether it changed, and identify reports the same thing without
 * recording it.
 */
package unnamed

import android.net.Network
import java.util.ArrayDeque
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class NetworkIdentityTracker {
    /**
     * Holds the bound Network, the transform matrix or the queue lock, depending on the role.
     */
    @JvmField
    var network: Any? = null

    /**
     * Holds the tracked generation as a Long, the bounds array, the ArrayDeque of callbacks or the
     * Connectivity.
     */
    @JvmField
    var pending: Any? = null

    /**
     * Means a network is bound, expandBounds skips the divide by w, a drain is running, or a
     * Connectivity is present, depending on the role.
     */
    @JvmField
    var bound: Boolean = false

    /**
     * Example: with generation 7 tracked and network A bound, identify(7, B) gives
     * NETWORK_IDENTITY and identify(7, A) gives NONE. identify(6, B) gives NONE because generation
     * 6 is stale.
     */
    @Synchronized
    fun identify(
        generation: Long,
        u: Network?,
    ): RouteChangeKind {
        val current = this.pending as Long?
        if (current == null || current != generation) {
            return RouteChangeKind.NONE
        } else {
            var kind: RouteChangeKind = RouteChangeKind.NONE

            // While unbound, only a non-null network counts as a change; null matches the empty
            // binding.
            if (bound) {
                if (this.network != u) {
                    kind =
                        RouteChangeKind.NETWORK_IDENTITY
                }
            } else if (u != null) {
                kind =
                    RouteChangeKind.NETWORK_IDENTITY
            }

            return kind
        }
    }

    /**
     * Starts tracking for a monitor generation: a generation other than the tracked one resets
     * the binding, so the next bind of any network counts as a change. The network about to
     * replace the binding is not recorded here.
     */
    @Synchronized
    fun invalidateForReplacement(
        generation: Long,
        u: Network?,
    ) {
        val current = this.pending as Long?
        if (current == null || current != generation) {
            this.pending = generation
            this.network = null
            bound = false
        }
    }

    @Synchronized
    fun bindNetwork(
        generation: Long,
        u: Network?,
    ): RouteChangeKind {
        val current = this.pending as Long?
        if (current == null || current != generation) {
            return RouteChangeKind.NONE
        } else {
            var kind: RouteChangeKind = RouteChangeKind.NONE

            if (bound) {
                if (this.network != u) {
                    kind =
                        RouteChangeKind.NETWORK_IDENTITY
                }
            } else if (u != null) {
                kind =
                    RouteChangeKind.NETWORK_IDENTITY
            }

            // bound is set even for a null network, so a later bind of a real network in the same
            // generation compares against null and reports a change.
            bound = true
            this.network = u
            return kind
        }
    }

    fun expandBounds(
        t: Double,
        u: Double,
    ) {
        // m is read as a 4x4 matrix stored column by column and applied to the point (t, u, 0, 1).
        val m: DoubleArray = this.network as DoubleArray
        var w = 1.0
        if (!bound) {
            w = 1.0 / (m[3] * t + m[7] * u + m[15])
        }

        val nx = (m[0] * t + m[4] * u + m[12]) * w
        val ny = (m[1] * t + m[5] * u + m[13]) * w
        // b holds min x, max x, min y and max y. Example: an identity m, the point (2, -1) and b =
        // [0, 1, 0, 1] give b = [0, 2, -1, 1].
        val b: DoubleArray = this.pending as DoubleArray
        if (nx < b[0]) {
            b[0] = nx
        } else if (nx > b[1]) {
            b[1] = nx
        }

        if (ny < b[2]) {
            b[2] = ny
        } else if (ny > b[3]) {
            b[3] = ny
        }
    }

    fun enqueue(ops: PendingCallback) {
        // network has to be set first, or !! throws. The queue is created on the first enqueue.
        synchronized(network!!) {
            @Suppress("UNCHECKED_CAST")
            var queue =
                pending as ArrayDeque<PendingCallback?>?
            if (queue == null) {
                queue = ArrayDeque()
                pending = queue
            }

            queue.add(ops)
        }
    }

    // Runs queued callbacks outside the lock; bound marks that a drain is already in progress.
    fun drain(stats: DispatchContext) {
        synchronized(network!!) {
            // Setting bound under the lock lets only one caller drain at a time. Other callers
            // return, and the running loop picks up what they enqueued.
            if (pending as ArrayDeque<*>? == null || bound) {
                return
            }
            bound = true
        }
        while (true) {
            val callback: PendingCallback =
                synchronized(network!!) {
                    @Suppress("UNCHECKED_CAST")
                    val next = (pending as ArrayDeque<PendingCallback?>).poll()
                    if (next == null) {
                        // bound is cleared under the same lock that saw the queue empty, so a
                        // later enqueue is taken by the next drain call.
                        bound = false
                        return
                    }
                    next
                }
            // dispatch runs without holding the lock, so other threads can enqueue in the
            // meantime.
            callback.dispatch(stats)
        }
    }

    fun awaitNetworkReady(timeoutMs: Long, sb: Continuation<Any?>): Any? {
        val k: AwaitNetworkReadyContinuation
        // A set top bit in label marks a resume of this function's own frame, and clearing it
        // restores the real label. Otherwise a new frame wraps sb.
        if (sb is AwaitNetworkReadyContinuation && sb.label and Int.MIN_VALUE != 0) {
            sb.label = sb.label - Int.MIN_VALUE
            k = sb
        } else {
            k = AwaitNetworkReadyContinuation(this, sb)
        }
        var result = k.result
        val suspend: Any = COROUTINE_SUSPENDED
        when (k.label) {
            0 -> {
                if (!bound) return false
                if (bound && (
                        (pending as Connectivity).state() !is Detached)
                ) return true
                val readyWait = BooleanSuspendLambda(this, null, 0)
                k.label = 1
                // Waits through the mode 0 BooleanSuspendLambda, which yields true once the
                // Connectivity is ready. A null result turns into false below.
                result = Coroutines.awaitWithTimeout(timeoutMs, readyWait, k)
                if (result === suspend) return suspend
            }
            1 -> {}
            else -> {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
        }
        val ready = result as Boolean?
        return ready ?: false
    }
}
