package unnamed;

/** The platform views channel on the engine's messenger; activity is the handler set while attached. */
public final class ChannelHandle {
    public final Messenger messenger;
    public Object activity;

    public ChannelHandle(Messenger messenger) {
        this.messenger = messenger;
    }
}
