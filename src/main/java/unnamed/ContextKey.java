package unnamed;

/** Key of a Context2 element. */
public interface ContextKey {
}
