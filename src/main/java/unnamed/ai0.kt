package unnamed

import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * A collector's slot in a state flow. The state is null (free), fg0.o (idle), fg0.p (an update is
 * pending) or the collector's continuation while it waits for one.
 */
class ai0 {
    @JvmField
    val a: AtomicReference<Any?> = AtomicReference(null)

    /** Waits for the next update; returns at once if one is already pending. */
    suspend fun a() {
        suspendCancellableCoroutine<Unit> { cont ->
            if (!a.compareAndSet(fg0.o, cont)) {
                cont.resume(Unit)
            }
        }
    }
}
