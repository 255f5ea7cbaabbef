/*
 * Wraps a WrappedSource as a BaseWrapper subclass with no added behavior.
 */
package unnamed;

public final class StreamWrapper extends BaseWrapper {
    public StreamWrapper(WrappedSource source) {
        super(source);
    }
}
