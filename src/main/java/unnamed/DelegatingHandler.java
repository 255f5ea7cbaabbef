package unnamed;

/** A handler that hands its work to a delegate. */
public abstract class DelegatingHandler {
    public final HandlerDelegate delegate;

    public DelegatingHandler(HandlerDelegate delegate) {
        this.delegate = delegate;
    }
}
