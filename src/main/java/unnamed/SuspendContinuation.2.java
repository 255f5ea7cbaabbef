package unnamed;

public final class SuspendContinuation extends ContinuationBase {
    public final RetryPolicy policy;
    public Object captured;
    public Object input;
    public Result2 result;
    public int label;

    public SuspendContinuation(RetryPolicy retryPolicy, ContinuationBase continuation) {
        super(continuation);
        this.policy = retryPolicy;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.input = obj;
        // Sets the sign bit of label and re-enters retry with this continuation, passing null as
        // the first argument.
        this.label |= Integer.MIN_VALUE;
        return this.policy.retry(null, this);
    }
}
