package unnamed;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandler;

/** A coroutine exception handler that hands uncaught failures to onFailure. */
public abstract class ContextElementBase extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    public ContextElementBase(CoroutineContext.Key<?> key) {
        super(key);
    }

    public abstract void onFailure(Throwable throwable);

    @Override
    public void handleException(CoroutineContext context, Throwable exception) {
        onFailure(exception);
    }

    /** The same handler as a process-wide ServiceFactory (no coroutine context). */
    public void handleException(Throwable exception) {
        onFailure(exception);
    }
}
