package unnamed;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.internal.FunctionBase;

/**
 * Base of a compiled suspend lambda (Kotlin's SuspendLambda, which Kotlin code cannot extend):
 * create makes a fresh instance bound to a completion, invokeSuspend runs the state machine,
 * and a resume re-enters it and completes the completion once it no longer suspends.
 */
public abstract class SuspendLambdaBase implements Continuation<Object>, FunctionBase<Object> {
    private final int arity;
    public final Continuation<Object> completion;

    protected SuspendLambdaBase(int arity, Continuation<Object> completion) {
        this.arity = arity;
        this.completion = completion;
    }

    @Override
    public int getArity() {
        return arity;
    }

    public abstract Object invokeSuspend(Object result);

    public Continuation create(Continuation completion) {
        throw new UnsupportedOperationException("create(Continuation) has not been overridden");
    }

    public Continuation create(Object value, Continuation completion) {
        throw new UnsupportedOperationException("create(Any?;Continuation) has not been overridden");
    }

    @Override
    public CoroutineContext getContext() {
        return completion.getContext();
    }

    @Override
    public final void resumeWith(Object result) {
        Object outcome;
        try {
            outcome = invokeSuspend(result);
            if (outcome == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                return;
            }
        } catch (Throwable e) {
            outcome = ResultKt.createFailure(e);
        }
        completion.resumeWith(outcome);
    }
}
