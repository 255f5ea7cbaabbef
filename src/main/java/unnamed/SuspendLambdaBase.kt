package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.jvm.internal.FunctionBase

/**
 * Base of a compiled suspend lambda (Kotlin's SuspendLambda, which code outside the standard
 * library cannot extend): create makes a fresh instance bound to a completion, invokeSuspend
 * runs the state machine with the raw result (a value, or a failure as kotlin.Result keeps it),
 * and a resume re-enters it and completes the completion once it no longer suspends.
 */
abstract class SuspendLambdaBase(
    private val lambdaArity: Int,
    @JvmField val completion: Continuation<Any?>?,
) : Continuation<Any?>, FunctionBase<Any?> {
    override val arity: Int get() = lambdaArity

    abstract fun invokeSuspend(result: Any?): Any?

    open fun create(completion: Continuation<*>): Continuation<*> =
        throw UnsupportedOperationException("create(Continuation) has not been overridden")

    open fun create(value: Any?, completion: Continuation<*>): Continuation<*> =
        throw UnsupportedOperationException("create(Any?;Continuation) has not been overridden")

    override val context: CoroutineContext get() = completion!!.context

    final override fun resumeWith(result: Result<Any?>) {
        val raw: Any? = result.fold({ it }, { ResultUtils.createFailure(it) })
        val outcome = try {
            invokeSuspend(raw)
        } catch (e: Throwable) {
            completion!!.resumeWith(Result.failure(e))
            return
        }
        if (outcome === COROUTINE_SUSPENDED) return
        val failure = ResultUtils.Result.exceptionOrNull_impl(outcome)
        completion!!.resumeWith(if (failure != null) Result.failure(failure) else Result.success(outcome))
    }
}
