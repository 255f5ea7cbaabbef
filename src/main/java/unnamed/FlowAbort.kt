package unnamed

import kotlinx.coroutines.flow.FlowCollector
import kotlin.coroutines.cancellation.CancellationException

/**
 * Thrown by a collector to stop the flow it collects early; owner lets the collecting code tell
 * its own abort from others.
 */
class FlowAbort(@JvmField val owner: FlowCollector<*>) :
    CancellationException("Flow was aborted, no more elements needed")
