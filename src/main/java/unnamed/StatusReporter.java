/*
 * Holds a listener for Google Play services connection results; the reporter itself only stores
 * it.
 */
package unnamed;

import com.google.android.gms.common.ConnectionResult;

/** Passes connection results to its listener. */
public final class StatusReporter {
    public interface Listener {
        void report(ConnectionResult result);
    }

    public final Listener listener;

    public StatusReporter(Listener listener) {
        this.listener = listener;
    }
}
