package unnamed;

import android.app.PendingIntent;

/**
 * The Restart action last built and the instance nonce and generation it was built for. Read and
 * written under this object's monitor.
 */
public final class RestartIntentCache {
    public final RestartIntentFactory factory;
    public Object cachedIntent;
    public long nonce;
    public long generation;

    public RestartIntentCache(RestartIntentFactory factory) {
        this.factory = factory;
    }

    /** Cancels the cached action, so a stale notification's Restart no longer fires. */
    public synchronized void invalidate() {
        Object cached = cachedIntent;
        cachedIntent = null;
        nonce = 0L;
        generation = 0L;
        if (cached != null) {
            ((PendingIntent) cached).cancel();
        }
    }
}
