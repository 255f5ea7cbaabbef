/*
 * Holds the resume state of a suspended ValueStep.emit call and re-enters emit when the coroutine
 * resumes.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ResumeContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final ValueStep owner;

    public ResumeContinuation(ValueStep valueStep, Continuation continuation) {
        super(continuation);
        this.owner = valueStep;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit of label tells emit that this call is a resumption, not a fresh start.
        this.label |= Integer.MIN_VALUE;
        return this.owner.emit(null, this);
    }
}
