/*
 * Wraps a source flow so it is collected under an added coroutine context, with capacity and
 * overflow settings kept by BufferedFlow. When capacity is -3, collect avoids a channel: it merges
 * the contexts, then collects in place if nothing changes, or switches context undispatched if
 * only non-interceptor elements differ. Every other case goes to the superclass collection.
 * collectTo feeds the source into a producer channel through a SendingCollector.
 */
package unnamed;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.ProducerScope;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.internal.SendingCollector;

public final class ContextualFlow extends BufferedFlow {
    public final Flow flow;

    public ContextualFlow(Flow flowSource, CoroutineContext context, int i, BufferOverflow overflowStrategy) {
        super(context, i, overflowStrategy);
        this.flow = flowSource;
    }

    @Override
    public final Object collect(FlowCollector valueCollector, Continuation continuationBase) {
        // Collect directly when the flow's context keeps the collector's dispatcher
        if (this.capacity == -3) {
            CoroutineContext context = continuationBase.getContext();
            FoldOperation foldOperation = new FoldOperation((byte) 2);
            CoroutineContext newContext;
            // The folded Boolean picks how the contexts are merged: plain plus when false,
            // newCoroutineContext when true.
            if (!(Boolean) this.flowContext.fold(Boolean.FALSE, foldOperation)) {
                newContext = context.plus(this.flowContext);
            } else {
                newContext = kotlinx.coroutines.CoroutineContextKt.newCoroutineContext(context, this.flowContext);
            }
            // When the merged context is unchanged, the source is collected directly on the
            // caller, and the result is either the suspension marker or Unit.
            if (SharedHelpers.bothNullOrEqual(newContext, context)) {
                Object result = this.flow.collect(valueCollector, continuationBase);
                if (result != CoroutineIntrinsics.getCOROUTINE_SUSPENDED()) {
                    result = Unit.INSTANCE;
                }
                return result == CoroutineIntrinsics.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
            }
            kotlin.coroutines.CoroutineContext.Key interceptorElementKey = kotlin.coroutines.ContinuationInterceptor.Key;
            if (SharedHelpers.bothNullOrEqual(newContext.get(interceptorElementKey), context.get(interceptorElementKey))) {
                CoroutineContext collectorContext = continuationBase.getContext();
                // A SendingCollector is used as is; any other collector is first wrapped together
                // with the caller's context before the context switch.
                FlowCollector collector = !(valueCollector instanceof SendingCollector) ? new ContextSwitchingCollector(valueCollector, collectorContext) : valueCollector;
                CollectBlock collectBlock = new CollectBlock(this, null, (byte) 2);
                Object result = kotlinx.coroutines.flow.internal.ChannelFlowKt.withContextUndispatched(newContext, collector, ServiceBase.contextState(newContext), collectBlock, continuationBase);
                return result == CoroutineIntrinsics.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
            }
        }
        // Reached for any capacity other than -3, or when the merged context has a different
        // interceptor than the caller's.
        Object collect = super.collect(valueCollector, continuationBase);
        return collect == CoroutineIntrinsics.getCOROUTINE_SUSPENDED() ? collect : Unit.INSTANCE;
    }

    @Override
    public final Object collectTo(ProducerScope producerChannel, Continuation continuation) {
        // Any non-suspended result is normalized to Unit, so callers see only Unit or the
        // suspension marker.
        Object result = this.flow.collect(new SendingCollector(producerChannel), continuation);
        if (result != CoroutineIntrinsics.getCOROUTINE_SUSPENDED()) {
            result = Unit.INSTANCE;
        }
        return result == CoroutineIntrinsics.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
    }

    @Override
    public final String toString() {
        // Describes the source flow followed by the superclass description.
        return this.flow + " -> " + super.toString();
    }
}
