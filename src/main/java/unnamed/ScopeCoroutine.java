/*
 * Exposes kotlinx's internal completion steps of a scope coroutine under public names. Each method
 * forwards to a single internal call and adds nothing.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CompletedExceptionally;

/** kotlinx's scope coroutine, with its completion steps under the names SharedHelpers calls. */
public class ScopeCoroutine extends kotlinx.coroutines.internal.ScopeCoroutine {
    public ScopeCoroutine(CoroutineContext context, Continuation uCont) {
        // uCont is the caller's continuation, which the scope resumes once it completes.
        super(context, uCont);
    }

    public final boolean completeExceptionally(CompletedExceptionally state) {
        return makeCompleting$kotlinx_coroutines_core(state);
    }

    public final Object tryComplete(Object state) {
        return makeCompletingOnce$kotlinx_coroutines_core(state);
    }

    public final void onCompleted() {
        afterCompletionUndispatched();
    }
}
