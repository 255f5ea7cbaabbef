package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/** Resumes NetworkIdentityTracker.awaitNetworkReady after it suspended. */
public final class AwaitNetworkReadyContinuation extends ContinuationImpl {
    public final NetworkIdentityTracker tracker;
    public Object result;
    public int label;

    public AwaitNetworkReadyContinuation(NetworkIdentityTracker tracker, Continuation completion) {
        super(completion);
        this.tracker = tracker;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit marks a resumption, so the timeout is not used again.
        this.label |= Integer.MIN_VALUE;
        return tracker.awaitNetworkReady(0L, this);
    }
}
