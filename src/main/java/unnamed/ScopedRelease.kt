package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

class ScopedRelease(
    val mutex: HolderSlot,
    val holder: Holder,
    val guard: () -> Boolean,
    val condition: ReleaseHook,
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            mutex.lock.withLock {
                if (mutex.isHolder(holder)) {
                    if (guard()) {
                        // The holder is checked again under the monitor before current is cleared.
                        synchronized(mutex) { if (mutex.isHolder(holder)) mutex.current = null }
                    } else condition.fire()
                }
            }
        } finally {
            // Runs even on failure or cancellation, and clears releasing only while it still names
            // this holder.
            synchronized(mutex) { if (mutex.releasing == holder) mutex.releasing = null }
        }
    }
}
