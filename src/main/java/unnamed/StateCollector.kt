package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.conflate

class StateCollector(
    val owner: ProcessMonitor,
    val kind: Byte,
) {

    // Kind 0 waits for the readiness signal and then follows the model state;
    // any other kind runs the monitor once and returns its result.
    suspend operator fun invoke(scope: CoroutineScope): Any? {
        // Kind 0 never touches outcome or prepare; it only forwards conflated model state to the
        // sink.
        if (kind == 0.toByte()) {
            (owner.readiness.signal as Deferred<*>).await()
            owner.model().state.conflate().collect(StateSink(owner, 1))
            return Unit
        }
        // A completed outcome is returned as is, so the monitor is not prepared or run again.
        if (owner.outcome.value is ResultWrapper.Completed) return owner.outcome.value
        try {
            owner.prepare()
        } catch (e: Throwable) {
            // A prepare failure is returned as a result with code -1 instead of being thrown.
            return ResultWrapper.Failure(e, -1)
        }
        return owner.run(false) as ResultWrapper
    }
}
