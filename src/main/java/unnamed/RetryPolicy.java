package unnamed;

import kotlin.coroutines.Continuation;

/** The suspend retry function a SuspendContinuation.Retry resumes: called again with that continuation. */
public interface RetryPolicy {
    Object retry(Object argument, Continuation continuation);
}
