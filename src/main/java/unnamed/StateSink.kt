package unnamed

import kotlinx.coroutines.flow.FlowCollector

/**
 * Follows the monitor's update notifications (kind 1): unless the cached outcome is final, each one
 * re-reads under the storage lock (DataStore's readDataAndUpdateCache(requireLock = true)).
 */
class StateSink(val owner: ProcessMonitor, val kind: Byte) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        if (owner.outcome.value !is ResultWrapper.Completed) owner.run(true)
    }
}
