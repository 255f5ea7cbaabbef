/*
 * Runs a ContextualFlow's collection as a two-argument function. invoke casts its arguments to a
 * FlowCollector and a Continuation and passes them to the owner's flow.collect. It returns
 * whatever collect returns, which may be the coroutine suspension marker.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.flow.FlowCollector;

/** The suspend block (collector) -> Unit that collects a ContextualFlow's source into the collector. */
public final class CollectBlock implements Function2<Object, Object, Object> {
    public final ContextualFlow owner;
    public final Continuation completion;
    public final byte kind;

    public CollectBlock(ContextualFlow owner, Continuation completion, byte kind) {
        this.owner = owner;
        this.completion = completion;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object collector, Object continuation) {
        return this.owner.flow.collect((FlowCollector) collector, (Continuation) continuation);
    }
}
