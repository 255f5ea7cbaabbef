package unnamed;

/**
 * The ticket of one VPN start from the app, handed to the service with the config. The service
 * admits it at most once and never once cancelled, and records the admitted session in it; the
 * activity reads that session to match status snapshots to its start. Guarded by its own monitor.
 */
public final class ReplyTarget {
    public boolean cancelled;
    public boolean stopRequested;
    public boolean timedOut;
    public OwnerToken session;
}
