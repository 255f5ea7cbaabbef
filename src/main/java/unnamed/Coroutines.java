package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.CoroutineContextKt;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.TimeoutKt;
import kotlinx.coroutines.UndispatchedCoroutine;

/** kotlinx.coroutines builders called from Java; each hands on to kotlinx. */
public final class Coroutines {
    private Coroutines() {
    }

    /** Starts block (a suspend lambda taking the scope) in scope, as scope.launch { } does. */
    public static Job launch(CoroutineScope scope, Function2 block) {
        return BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, block);
    }

    /** withTimeoutOrNull(timeMillis, block): the block's result, or null when it runs out of time. */
    public static Object awaitWithTimeout(long timeMillis, Function2 block, Continuation continuation) {
        return TimeoutKt.withTimeoutOrNull(timeMillis, block, continuation);
    }

    /** withContext(context, block). */
    public static Object runWithCallback(CoroutineContext context, Function2 block, Continuation continuation) {
        return BuildersKt.withContext(context, block, continuation);
    }

    /** Records the context state to restore when an undispatched resume of delegate completes. */
    public static UndispatchedCoroutine trackUndispatched(Continuation delegate, CoroutineContext context, Object previousState) {
        return CoroutineContextKt.updateUndispatchedCompletion(delegate, context, previousState);
    }
}
