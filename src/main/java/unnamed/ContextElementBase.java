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
}
