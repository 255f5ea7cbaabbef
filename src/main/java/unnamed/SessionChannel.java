package unnamed;

/** A credential session whose sink takes the messages dispatched to it (TaskRunnable kind 0). */
public final class SessionChannel {
    public final Sink sink;

    public SessionChannel(Sink sink) {
        this.sink = sink;
    }

    public interface Sink {
        void dispatch(Object message);
    }
}
