package unnamed;

/**
 * The service's slot for its one live network monitor. The slot's value is a wrapper whose value
 * is the monitor; after a release the slot keeps the token of the wrapper that left it.
 */
public final class MonitorSlot {
    public volatile Object value;
    public volatile Object token;

    /** An empty slot; kind and flag only tell the service's two slots apart. */
    public MonitorSlot(int kind, boolean flag) {
    }

    /** The wrapper for one started monitor. */
    public MonitorSlot(Object monitor) {
        this.value = monitor;
    }
}
