/*
 * Adds nothing to DelegatingHandler and only passes the delegate to its constructor.
 */
package unnamed;

public final class WrappedHandler extends DelegatingHandler {
    public WrappedHandler(HandlerDelegate wrappedHandler) {
        super(wrappedHandler);
    }
}
