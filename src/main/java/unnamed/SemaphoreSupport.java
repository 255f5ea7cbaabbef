/*
 * Shared semaphore constants: a segment size taken from a system property and a unique
 * cancellation marker.
 */
package unnamed;

import kotlinx.coroutines.internal.SystemPropsKt;

/** Semaphore constants, as kotlinx.coroutines reads them. */
public final class SemaphoreSupport {
    /**
     * Defaults to 16, and systemProp rejects values below 1.
     */
    public static final int SEGMENT_SIZE = SystemPropsKt.systemProp("kotlinx.coroutines.semaphore.segmentSize", 16, 1, Integer.MAX_VALUE);
    public static final Object CANCELLED = new kotlinx.coroutines.internal.Symbol("CANCELLED");

    private SemaphoreSupport() {
    }
}
