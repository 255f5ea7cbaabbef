package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CancellationException;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.JobKt;
import kotlinx.coroutines.MainCoroutineDispatcher;

/**
 * Dispatches coroutines to a looper's handler. The immediate form runs in place when already on
 * that looper.
 */
public final class LooperDispatcher extends MainCoroutineDispatcher {
    public final Handler handler;
    public final boolean invokeImmediately;
    public final LooperDispatcher immediate;

    public LooperDispatcher(Handler handler, boolean invokeImmediately) {
        this.handler = handler;
        this.invokeImmediately = invokeImmediately;
        this.immediate = invokeImmediately ? this : new LooperDispatcher(handler, true);
    }

    @Override
    public MainCoroutineDispatcher getImmediate() {
        return this.immediate;
    }

    @Override
    public boolean isDispatchNeeded(CoroutineContext context) {
        return !this.invokeImmediately || Looper.myLooper() != this.handler.getLooper();
    }

    @Override
    public void dispatch(CoroutineContext context, Runnable block) {
        if (!this.handler.post(block)) {
            // The looper has quit: cancel the job and run the block elsewhere so it can finish.
            JobKt.cancel(context, new CancellationException("The task was rejected, the handler underlying the dispatcher '" + this + "' was closed"));
            Dispatchers.getIO().dispatch(context, block);
        }
    }

    @Override
    public String toString() {
        String name = this.handler.toString();
        return this.invokeImmediately ? name + ".immediate" : name;
    }
}
