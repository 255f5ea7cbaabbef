package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.ProducerScope;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.FlowKt;

/**
 * A flow whose values are produced by collectTo into a channel running in flowContext, with the
 * given buffer capacity and overflow policy (kotlinx ChannelFlow); the channel is kotlinx's.
 */
public abstract class BufferedFlow {
    public final CoroutineContext flowContext;
    public final int capacity;
    public final BufferOverflow onBufferOverflow;

    public BufferedFlow(CoroutineContext flowContext, int capacity, BufferOverflow onBufferOverflow) {
        this.flowContext = flowContext;
        this.capacity = capacity;
        this.onBufferOverflow = onBufferOverflow;
    }

    public abstract Object collectTo(ProducerScope channel, Continuation continuation);

    public Object collect(FlowCollector collector, Continuation continuation) {
        Flow produced = FlowKt.flowOn(FlowKt.channelFlow((scope, cont) -> collectTo((ProducerScope) scope, (Continuation) cont)), this.flowContext);
        // -3 means no channel of its own was asked for, so the producer's default buffer stays.
        if (this.capacity != -3) {
            produced = FlowKt.buffer(produced, this.capacity, this.onBufferOverflow);
        }
        return produced.collect(collector, continuation);
    }
}
