/*
 * Packs three two-argument suspend blocks into one class and picks one by mode. Mode 0 waits on
 * the Connectivity held in a NetworkIdentityTracker's pending field, mode 1 runs a
 * ProcessMonitor's process, and any other mode returns what a ServiceScopeHolder's
 * connectivity.awaitReady gives. invoke runs invokeSuspend on a fresh copy made by create. invoked
 * records that the single suspending call was made, so a later resume handles the delivered result
 * and does not call again. NetworkIdentityTracker.awaitNetworkReady builds the mode 0 form with
 * itself as receiver.
 */
package unnamed

import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * receiver has to match the mode, because create and invokeSuspend cast it: a
 * NetworkIdentityTracker for 0, a ProcessMonitor for 1 and a ServiceScopeHolder otherwise.
 */
class BooleanSuspendLambda(
    @JvmField val receiver: Any?,
    completion: Continuation<Any?>?,
    @JvmField val mode: Byte,
) : SuspendLambdaBase(2, completion),
    SuspendFunction2<Any?, Any?, Any?> {
    @JvmField
    var invoked: Boolean = false

    /**
     * The argument a is never read, and each copy starts with invoked false. Any mode other than 0
     * or 1 is rebuilt as mode 2.
     */
    override fun create(
        a: Any?,
        completion: Continuation<*>,
    ): Continuation<*> =
        when (mode.toInt()) {
            0 -> {
                BooleanSuspendLambda(
                    receiver as NetworkIdentityTracker,
                    completion as Continuation<Any?>,
                    0,
                )
            }

            1 -> {
                BooleanSuspendLambda(
                    receiver as ProcessMonitor,
                    completion as Continuation<Any?>,
                    1,
                )
            }

            else -> {
                BooleanSuspendLambda(
                    receiver as ServiceScopeHolder,
                    completion as Continuation<Any?>,
                    2,
                )
            }
        }

    /**
     * p2 is the continuation the copy resumes when it finishes; p1 goes to create, which drops it.
     */
    override fun invoke(
        p1: Any?,
        p2: Any?,
    ): Any? =
        (this.create(
            p1,
            p2 as Continuation<Any?>,
        ) as BooleanSuspendLambda).invokeSuspend(
            Unit,
        )

    override fun invokeSuspend(result: Any?): Any? {
        val suspend: Any = COROUTINE_SUSPENDED
        when (mode.toInt()) {
            0 -> {
                if (!invoked) {
                    val pending =
                        (receiver as NetworkIdentityTracker).pending as Connectivity
                    invoked = true
                    // Returning COROUTINE_SUSPENDED gives control back. awaitReady later resumes
                    // this object, which re-enters with invoked true and the outcome in result.
                    val ready = pending.awaitReady(this)
                    if (ready === suspend) {
                        return suspend
                    }
                } else if (!invoked) {
                    throw IllegalStateException(
                        "call to 'resume' before 'invoke' with coroutine",
                    )
                }
                // Mode 0 yields true once awaitReady finishes, whatever that call returned, and
                // throws the failure it resumed with.
                ResultUtils.Result.exceptionOrNull_impl(result)?.let { throw it }
                return true
            }

            1 -> {
                if (!invoked) {
                    val processMonitor = receiver as ProcessMonitor
                    invoked = true
                    val process = processMonitor.process(this)
                    if (process === suspend) {
                        return suspend
                    }
                } else if (!invoked) {
                    throw IllegalStateException(
                        "call to 'resume' before 'invoke' with coroutine",
                    )
                }
                ResultUtils.Result.exceptionOrNull_impl(result)?.let { throw it }
                return Unit
            }

            else -> {
                if (!invoked) {
                    val c =
                        (receiver as ServiceScopeHolder).connectivity
                    invoked = true
                    // On resume, the delivered result is returned as is, without the failure check
                    // that modes 0 and 1 do.
                    return c.awaitReady(this)
                } else if (invoked) {
                    return result
                } else {
                    throw IllegalStateException(
                        "call to 'resume' before 'invoke' with coroutine",
                    )
                }
            }
        }
    }
}
