package unnamed

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job

/**
 * Null values are stored as SharedHelpers.NULL, and collectors get null back.
 */
class zh0(initialState: Any?) : wm, hs, xm {
    @JvmField
    var d: Array<ai0?>? = null

    @JvmField
    var e: Int = 0

    @JvmField
    var f: Int = 0

    @JvmField
    var g: Int = 0

    @Volatile
    private var `_state$volatile`: Any? = initialState

    /**
     * A null expectedState sets unconditionally. An equal new state returns true without waking
     * collectors.
     */
    fun a(expectedState: Any?, newState: Any?): Boolean {
        var i = 0
        var slots: Array<ai0?>? = null
        synchronized(this) {
            val unsafe = UnsafeAccess.UNSAFE
            val current = unsafe.getObjectVolatile(this, h)
            if (expectedState != null && current != expectedState) {
                return false
            }
            if (current == newState) {
                return true
            }
            unsafe.putObjectVolatile(this, h, newState)
            val version = g
            // an odd version means a notification pass is already running
            if ((version and 1) != 0) {
                // Adding 2 keeps the version odd, so the running pass sees a change and repeats.
                // For example, a pass starts at 5 and two updates raise it to 9. The pass sees 9
                // != 5 and runs again with i = 9.
                g = version + 2
                return true
            }
            i = version + 1
            g = i
            slots = d
        }
        while (true) {
            val current = slots
            if (current != null) {
                for (slot in current) {
                    if (slot != null) {
                        val ref = slot.a
                        // Slot states are: null for free, fg0.o for idle, fg0.p for pending, or a
                        // waiting i8 that is resumed and reset to fg0.o. A failed compareAndSet
                        // retries while the slot is unchanged.
                        pending@ while (true) {
                            val state = ref.get() ?: break
                            val pendingMarker = fg0.p
                            if (state === pendingMarker) {
                                break
                            }
                            val noneMarker = fg0.o
                            if (state === noneMarker) {
                                do {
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
            synchronized(this) {
                val version = g
                // No update arrived during the pass, so the version becomes even again.
                if (version == i) {
                    g = i + 1
                    return true
                }
                slots = d
                i = version
            }
        }
    }

    override suspend fun g(value: Any?) {
        a(null, value ?: SharedHelpers.NULL)
    }

    @OptIn(InternalCoroutinesApi::class)
    override suspend fun m(collector: xm): Any? {
        lateinit var ai: ai0
        // The array starts at 2 and doubles once e, the number of slots in use, reaches its size.
        // f is where the search for a free slot starts.
        synchronized(this) {
            var slots = d
            if (slots == null) {
                slots = arrayOfNulls(2)
                d = slots
            } else if (e >= slots.size) {
                slots = slots.copyOf(slots.size * 2)
                d = slots
            }
            var index = f
            while (true) {
                var slot = slots[index]
                if (slot == null) {
                    slot = ai0()
                    slots[index] = slot
                }
                index++
                if (index >= slots.size) {
                    index = 0
                }
                val ref = slot.a
                if (ref.get() == null) {
                    ref.set(fg0.o)
                    f = index
                    e++
                    ai = slot
                    break
                }
            }
        }
        try {
            val job = coroutineContext[Job]
            var oldState: Any? = null
            while (true) {
                val newState = UnsafeAccess.UNSAFE.getObjectVolatile(this, h)
                if (job != null && !job.isActive) {
                    throw job.getCancellationException()
                }
                // A state equal to the last emitted one is skipped, so repeated equal updates emit
                // once.
                if (oldState == null || oldState != newState) {
                    collector.g(if (newState === SharedHelpers.NULL) null else newState)
                    oldState = newState
                }
                // An update that arrived during emission makes the loop read the state again at
                // once.
                val pending = ai.a.getAndSet(fg0.o)
                if (pending === fg0.p) {
                    continue
                }
                ai.a()
            }
        } catch (e: Throwable) {
            // On any exit, including cancellation, the slot is freed. f is reset once no
            // collectors remain.
            synchronized(this) {
                if (--this.e == 0) {
                    f = 0
                }
                ai.a.set(null)
            }
            throw e
        }
    }

    companion object {
        // offset of the state field for Unsafe access
        @JvmField
        val h: Long = UnsafeAccess.UNSAFE.objectFieldOffset(zh0::class.java.getDeclaredField("_state\$volatile"))
    }
}
