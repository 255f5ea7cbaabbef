package unnamed;

/** The engine whose channels are registered, and what clears them when it goes. */
public final class ChannelCleanupRef {
    public Object engine;
    public final Object onClear;

    public ChannelCleanupRef(Object onClear) {
        this.onClear = onClear;
    }
}
