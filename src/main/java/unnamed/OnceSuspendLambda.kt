/*
 * A one-argument suspend block whose first run sets invoked and then throws NullPointerException,
 * and which returns Unit if resumed after that.
 */
package unnamed

import kotlin.Unit
import kotlin.coroutines.Continuation

class OnceSuspendLambda(
    arity: Int,
    completion: Continuation<Any?>?,
) : SuspendLambdaBase(arity, completion),
    SuspendFunction1<Any?, Any?> {
    @JvmField
    var invoked: Boolean = false

    /**
     * The copy is always built with arity 1, whatever arity this instance was given.
     */
    override fun create(completion: Continuation<*>): Continuation<*> =
        OnceSuspendLambda(
            1,
            completion as Continuation<Any?>,
        )

    override fun invoke(p1: Any?): Any? =
        (this.create(p1 as Continuation<Any?>) as OnceSuspendLambda).invokeSuspend(
            Unit,
        )

    override fun invokeSuspend(result: Any?): Any? {
        if (!invoked) {
            invoked = true
            throw NullPointerException()
        } else if (invoked) {
            return Unit
        } else {
            throw IllegalStateException(
                "call to 'resume' before 'invoke' with coroutine",
            )
        }
    }
}
