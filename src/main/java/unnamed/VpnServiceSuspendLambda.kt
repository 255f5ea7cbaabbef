/*
 * Two two-argument suspend blocks over the VPN service, picked by mode: mode 0 runs stopCore(null,
 * true) and mode 1 runs drainNetworkUpdates. invoke runs invokeSuspend on a fresh copy made by
 * create. invoked records that the service call has started, so a resume handles the delivered
 * result and does not start it again.
 */
package unnamed

import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import st.nexoro.vpn.NexoroVpnService

class VpnServiceSuspendLambda(
    @JvmField val service: NexoroVpnService,
    completion: Continuation<Any?>?,
    @JvmField val mode: Byte,
) : SuspendLambdaBase(2, completion),
    SuspendFunction2<Any?, Any?, Any?> {
    @JvmField
    var invoked: Boolean = false

    /**
     * a is never read. The copy keeps the service and the mode, and any mode other than 0 becomes
     * 1.
     */
    override fun create(
        a: Any?,
        completion: Continuation<*>,
    ): Continuation<*> =
        when (mode.toInt()) {
            0 -> {
                VpnServiceSuspendLambda(
                    service,
                    completion as Continuation<Any?>,
                    0,
                )
            }

            else -> {
                VpnServiceSuspendLambda(
                    service,
                    completion as Continuation<Any?>,
                    1,
                )
            }
        }

    /**
     * p2 is the continuation; create drops p1.
     */
    override fun invoke(
        p1: Any?,
        p2: Any?,
    ): Any? =
        (this.create(
            p1,
            p2 as Continuation<Any?>,
        ) as VpnServiceSuspendLambda).invokeSuspend(Unit)

    override fun invokeSuspend(result: Any?): Any? {
        val suspend: Any = COROUTINE_SUSPENDED
        when (mode.toInt()) {
            0 -> {
                // Set before the call, so a resume returns the delivered result instead of calling
                // stopCore again.
                if (!invoked) {
                    invoked = true
                    // startCoroutineUninterceptedOrReturn runs the block at once on this thread
                    // with this as its completion and returns either its value or
                    // COROUTINE_SUSPENDED. If it suspends, the block's outcome later resumes
                    // invokeSuspend.
                    val stop =
                        (suspend { service.stopCore(null, true) })
                            .startCoroutineUninterceptedOrReturn(this)
                    if (stop === suspend) return suspend
                    // Mode 0 passes on the result of stopCore. Mode 1 discards the result of
                    // drainNetworkUpdates and yields Unit, or throws the failure it resumed with.
                    return stop
                } else if (invoked) {
                    // The delivered result is returned without being checked for a failure.
                    return result
                } else {
                    throw IllegalStateException(
                        "call to 'resume' before 'invoke' with coroutine",
                    )
                }
            }

            else -> {
                if (!invoked) {
                    invoked = true
                    val drain =
                        (suspend { service.drainNetworkUpdates() }).startCoroutineUninterceptedOrReturn(this)
                    if (drain === suspend) return suspend
                } else if (!invoked) {
                    throw IllegalStateException(
                        "call to 'resume' before 'invoke' with coroutine",
                    )
                }
                // Reached either directly, when drainNetworkUpdates finishes without suspending,
                // or on resume with its outcome in result.
                ResultUtils.Result.exceptionOrNull_impl(result)?.let { throw it }
                return Unit
            }
        }
    }
}
