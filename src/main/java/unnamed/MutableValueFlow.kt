package unnamed

import kotlinx.coroutines.flow.FlowCollector

/** A flow holding a current state that collectors get first and then each change of. */
interface MutableValueFlow : ValueFlow, FlowCollector<Any?>
