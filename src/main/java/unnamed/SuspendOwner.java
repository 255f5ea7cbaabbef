package unnamed;

import kotlin.coroutines.Continuation;

/** The suspend function a SuspendContinuation resumes: called again with that continuation. */
public interface SuspendOwner {
    Object process(Object argument, Continuation continuation);
}
