/*
 * Holds one current value and wakes collectors when it changes, guarding slot bookkeeping with the
 * object's monitor. emit stores through trySetState, which then walks every collector slot outside
 * the lock, marking it pending or resuming its waiting continuation. collectInto claims a slot,
 * emits the current value, and loops: after a pending mark it re-reads the state, otherwise it
 * suspends in awaitUpdate. updateSequence is even between notification passes and odd while one
 * runs.
 */
package unnamed

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

/**
 * Null values are stored as SharedHelpers.NULL, and collectors get null back.
 */
class StateFlowImpl(initialState: Any?) : MutableValueFlow, ValueFlow, FlowCollector<Any?> {
    /**
     * Replaced under the lock when it grows; trySetState scans a copy of the reference taken under
     * the lock and picks up a grown array only on its next round.
     */
    @JvmField
    var collectorSlots: Array<StateFlowSlot?>? = null

    @JvmField
    var collectorCount: Int = 0

    @JvmField
    var nextSlotIndex: Int = 0

    /**
     * Each update during a running pass adds 2 so that the pass sees a change and rescans.
     * Example: 4 becomes 5 when a pass starts, an update mid-pass makes it 7, the pass then finds
     * 7 instead of 5 and rescans, and it ends at 8.
     */
    @JvmField
    var updateSequence: Int = 0

    /**
     * Accessed only through Unsafe at stateOffset, so this field name must match the string looked
     * up in the companion.
     */
    @Volatile
    private var `_state$volatile`: Any? = initialState

    /**
     * A null expectedState skips the comparison, so the set always succeeds; comparisons use
     * equals, so setting a value equal to the current one returns true and notifies no one.
     */
    fun trySetState(expectedState: Any?, newState: Any?): Boolean {
        var i = 0
        var slots: Array<StateFlowSlot?>? = null
        synchronized(this) {
            val unsafe = UnsafeAccess.UNSAFE
            val current = unsafe.getObjectVolatile(this, stateOffset)
            if (expectedState != null && current != expectedState) {
                return false
            }
            if (current == newState) {
                return true
            }
            unsafe.putObjectVolatile(this, stateOffset, newState)
            val version = updateSequence
            // an odd version means a notification pass is already running
            if ((version and 1) != 0) {
                updateSequence = version + 2
                return true
            }
            // The odd value i is what this pass expects to find again when it finishes.
            i = version + 1
            updateSequence = i
            slots = collectorSlots
        }
        while (true) {
            val current = slots
            if (current != null) {
                for (slot in current) {
                    if (slot != null) {
                        val ref = slot.slotState
                        // Slot states are: null for free, SlotMarkers.IDLE for idle,
                        // SlotMarkers.PENDING for pending, or a waiting continuation that is
                        // resumed and reset to IDLE. A failed compareAndSet retries while the slot
                        // is unchanged.
                        pending@ while (true) {
                            val state = ref.get() ?: break
                            val pendingMarker = SlotMarkers.PENDING
                            if (state === pendingMarker) {
                                break
                            }
                            val noneMarker = SlotMarkers.IDLE
                            if (state === noneMarker) {
                                do {
                                    // An idle collector is not suspended, so marking it pending
                                    // makes its loop re-read the state instead of waiting.
                                    if (ref.compareAndSet(state, pendingMarker)) {
                                        break@pending
                                    }
                                } while (ref.get() === state)
                                continue
                            }
                            do {
                                if (ref.compareAndSet(state, noneMarker)) {
                                    (state as CancellableContinuation<Unit>).resumeWith(Result.success(Unit))
                                    break@pending
                                }
                            } while (ref.get() === state)
                        }
                    }
                }
            }
            // With no update during the pass, the sequence goes back to even and the pass ends;
            // otherwise the pass rescans the current slots.
            synchronized(this) {
                val version = updateSequence
                if (version == i) {
                    updateSequence = i + 1
                    return true
                }
                slots = collectorSlots
                i = version
            }
        }
    }

    override suspend fun emit(value: Any?) {
        // The Boolean result is dropped because a null expectedState cannot fail.
        trySetState(null, value ?: SharedHelpers.NULL)
    }

    @OptIn(InternalCoroutinesApi::class)
    override suspend fun collectInto(collector: FlowCollector<Any?>): Any? {
        lateinit var ai: StateFlowSlot
        // The array starts at 2 and doubles once collectorCount, the number of slots in use,
        // reaches its size. nextSlotIndex is where the search for a free slot starts.
        synchronized(this) {
            var slots = collectorSlots
            if (slots == null) {
                slots = arrayOfNulls(2)
                collectorSlots = slots
            } else if (collectorCount >= slots.size) {
                slots = slots.copyOf(slots.size * 2)
                collectorSlots = slots
            }
            var index = nextSlotIndex
            while (true) {
                // collectorCount is below the array size here, so the wrapping search always
                // reaches a slot whose state is null. Example: with size 2 and 2 collectors, the
                // array becomes size 4 and the search continues from nextSlotIndex.
                var slot = slots[index]
                if (slot == null) {
                    slot = StateFlowSlot()
                    slots[index] = slot
                }
                index++
                if (index >= slots.size) {
                    index = 0
                }
                val ref = slot.slotState
                if (ref.get() == null) {
                    ref.set(SlotMarkers.IDLE)
                    nextSlotIndex = index
                    collectorCount++
                    ai = slot
                    break
                }
            }
        }
        try {
            val job = coroutineContext[Job]
            var oldState: Any? = null
            while (true) {
                val newState = UnsafeAccess.UNSAFE.getObjectVolatile(this, stateOffset)
                if (job != null && !job.isActive) {
                    throw job.getCancellationException()
                }
                // oldState starts null, so the first value is always emitted; after that only
                // values unequal to the last emitted one are.
                if (oldState == null || oldState != newState) {
                    collector.emit(if (newState === SharedHelpers.NULL) null else newState)
                    oldState = newState
                }
                // Resetting to IDLE before waiting means an update after this point will find
                // either IDLE, marking it pending, or this collector's continuation, resuming it.
                val pending = ai.slotState.getAndSet(SlotMarkers.IDLE)
                if (pending === SlotMarkers.PENDING) {
                    continue
                }
                ai.awaitUpdate()
            }
        } catch (e: Throwable) {
            // On any exit, including cancellation, the slot is freed. nextSlotIndex is reset once
            // no collectors remain.
            synchronized(this) {
                if (--this.collectorCount == 0) {
                    nextSlotIndex = 0
                }
                ai.slotState.set(null)
            }
            throw e
        }
    }

    companion object {
        // offset of the state field for Unsafe access
        @JvmField
        val stateOffset: Long = UnsafeAccess.UNSAFE.objectFieldOffset(StateFlowImpl::class.java.getDeclaredField("_state\$volatile"))
    }
}
