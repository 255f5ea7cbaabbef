package unnamed;

/** A source that a BaseWrapper wraps. */
public interface WrappedSource {
}
