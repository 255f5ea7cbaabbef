/*
 * Under the gate's storeMutex, and only while the gate still admits the holder, either clears the
 * pending revocation when guard passes or runs the action otherwise; the finally block clears
 * cleanupRevocation if it still refers to this holder.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

class ScopedRelease(
    val mutex: ConfigRecoveryGate,
    val holder: Revocation,
    val guard: () -> Boolean,
    val condition: Action,
) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        try {
            mutex.storeMutex.withLock {
                if (mutex.admits(holder)) {
                    if (guard()) {
                        // Admission is checked again under the gate's monitor just before
                        // clearing.
                        synchronized(mutex) { if (mutex.admits(holder)) mutex.pendingRevocation = null }
                    } else condition.invoke()
                }
            }
        } finally {
            synchronized(mutex) { if (mutex.cleanupRevocation == holder) mutex.cleanupRevocation = null }
        }
    }
}
