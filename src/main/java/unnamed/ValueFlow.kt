package unnamed

import kotlinx.coroutines.flow.FlowCollector

/** A flow: collectInto collects its values into the collector. */
interface ValueFlow {
    suspend fun collectInto(collector: FlowCollector<Any?>): Any?
}
