package unnamed;

/**
 * Mutable slots shared under this object's lock. Kind 8: the route monitor's reducer queue
 * (queue). Kind 10: the platform-views channel on a messenger, with its handler (activity).
 * The accessibility bridge's holder keeps the host view (view).
 */
public final class ReducerHolder {
    public final byte kind;
    public final Messenger messenger;
    public Object queue;
    public Object activity;
    public Object view;

    public ReducerHolder(byte kind) {
        this(null, kind);
    }

    public ReducerHolder(Messenger messenger, byte kind) {
        this.messenger = messenger;
        this.kind = kind;
    }
}
