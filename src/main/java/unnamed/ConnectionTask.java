/*
 * Runnable posted to run a connection outcome later: when the handler thread runs it, run passes
 * the stored outcome to the resolver. run reads the resolver and outcome only.
 */
package unnamed;

import com.google.android.gms.common.ConnectionResult;

/** Runs a connection outcome on the manager's handler (kind 5: NativeFrameResolver.dispatchConnectionOutcome). */
public final class ConnectionTask implements Runnable {
    public final NativeFrameResolver resolver;
    public final ConnectionResult outcome;
    public final byte kind;
    public final boolean flag;

    /**
     * All four values are fixed at construction, so one task always delivers the same outcome to
     * the same resolver.
     */
    public ConnectionTask(NativeFrameResolver resolver, ConnectionResult outcome, byte kind, boolean flag) {
        this.resolver = resolver;
        this.outcome = outcome;
        this.kind = kind;
        this.flag = flag;
    }

    @Override
    public void run() {
        resolver.dispatchConnectionOutcome(outcome);
    }
}
