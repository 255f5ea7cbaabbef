package unnamed

import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * A collector's slot in a state flow. The state is null (free), SlotMarkers.IDLE (idle),
 * SlotMarkers.PENDING (an update is pending) or the collector's continuation while it waits for
 * one.
 */
class StateFlowSlot {
    @JvmField
    val slotState: AtomicReference<Any?> = AtomicReference(null)

    /** Waits for the next update; returns at once if one is already pending. */
    suspend fun awaitUpdate() {
        suspendCancellableCoroutine<Unit> { cont ->
            if (!slotState.compareAndSet(SlotMarkers.IDLE, cont)) {
                cont.resume(Unit)
            }
        }
    }
}
