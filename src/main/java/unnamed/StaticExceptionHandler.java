/*
 * Handles coroutine failures for the service's process-wide scope, logging each non-cancellation
 * throwable and journaling it under generation 0.
 */
package unnamed;

import android.util.Log;

import java.util.concurrent.CancellationException;

import kotlin.coroutines.CoroutineContext;

/** Handler of the service's process-wide scope: failed cleanups are logged and journaled. */
public final class StaticExceptionHandler extends ContextElementBase {
    public StaticExceptionHandler(CoroutineContext.Key<?> key) {
        super(key);
    }

    @Override
    public void onFailure(Throwable throwable) {
        // Cancellation ends here silently, so nothing is logged or journaled for it.
        if (throwable instanceof CancellationException) {
            return;
        }
        Log.e("NexoroVpn", "VPN cleanup coroutine failed", throwable);
        EventJournal.record(0L, "vpn-coroutine code=UNEXPECTED_FAILURE");
    }
}
