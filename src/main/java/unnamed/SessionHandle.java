package unnamed;

/** The sink of one open event stream: events go to Dart until the stream is cancelled or replaced. */
public final class SessionHandle {
    public final EventChannelHost channel;

    public SessionHandle(EventChannelHost channel) {
        this.channel = channel;
    }

    public void dispatch(Object event) {
        if (channel.activeSink.get() != this) {
            return;
        }
        channel.messenger.send(channel.name, DefaultCallCodec.INSTANCE.serializeValue(event), null);
    }
}
