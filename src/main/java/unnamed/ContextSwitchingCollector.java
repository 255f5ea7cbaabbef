/*
 * FlowCollector adapter that forwards each emitted value to downstream, switching to emitContext
 * for the emit without a dispatch. The thread-context snapshot is taken once at construction, and
 * each emit reuses it.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.internal.ChannelFlowKt;
import kotlinx.coroutines.internal.ThreadContextKt;

/** Emits into downstream under emitContext, without dispatching (kotlinx withContextUndispatched). */
public final class ContextSwitchingCollector implements FlowCollector {
    public final FlowCollector downstream;
    public final CoroutineContext emitContext;
    public final Object countOrElement;

    public ContextSwitchingCollector(FlowCollector downstream, CoroutineContext emitContext) {
        this.downstream = downstream;
        this.emitContext = emitContext;
        // Computing the thread-context elements here, not per emit, means a value change inside
        // emitContext after construction is not picked up.
        this.countOrElement = ThreadContextKt.threadContextElements(emitContext);
    }

    @Override
    public Object emit(Object value, Continuation continuation) {
        // The lambda runs on the calling thread with emitContext installed; the previous
        // thread-context state is restored when it returns or suspends, and downstream's own
        // suspension marker is passed back unchanged.
        return ChannelFlowKt.withContextUndispatched(this.emitContext, value, this.countOrElement,
                (v, cont) -> this.downstream.emit(v, (Continuation) cont), continuation);
    }
}
