package unnamed;

/** A value held for a caller: an activity result known without launching anything. */
public final class NetworkStateStore {
    public final Object value;

    public NetworkStateStore() {
        this(null);
    }

    public NetworkStateStore(Object value) {
        this.value = value;
    }
}
